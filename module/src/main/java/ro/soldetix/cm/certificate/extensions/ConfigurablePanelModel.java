package ro.soldetix.cm.certificate.extensions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Model of the editor of one extension field: the text fields, check boxes and radio buttons that
 * <code>ExtensionsConfigurablePanel</code> shows, in the order they were added.
 * 
 */
public class ConfigurablePanelModel {

	private String panelTitle;
	/**
	 * One list holds fields of every kind, so the order of adding is kept across kinds. The typed
	 * getters filter this list.
	 */
	private List<ElementHandler> orderedFields = new ArrayList<ElementHandler>();



	/**
	 * Constructor.
	 * 
	 * @param panelTitle Title of the editor panel.
	 */
	public ConfigurablePanelModel(String panelTitle) {
		this.panelTitle = panelTitle;
	}



	/**
	 * Get the title of the editor panel.
	 * 
	 * @return Panel title.
	 */
	public String getPanelTitle() {
		return panelTitle;
	}



	/**
	 * Add a text field.
	 * 
	 * @param name Label of the field.
	 * @param value Value of the field.
	 * @param valueInfo Tooltip of the field.
	 */
	public void addTextField(String name, String value, String valueInfo) {
		orderedFields.add(new TextFieldHandler(name, value, valueInfo));
	}



	/**
	 * Add a check box for an enumeration value.
	 * 
	 * @param name Label of the check box.
	 * @param value Enumeration value written when the check box is selected.
	 * @param selected Whether the check box is selected.
	 */
	public void addCheckBoxField(String name, String value, boolean selected) {
		addCheckBoxField(name, value, selected, false);
	}



	/**
	 * Add a check box.
	 * 
	 * @param name Label of the check box.
	 * @param value Enumeration value, or the element name for a boolean check box.
	 * @param selected Whether the check box is selected.
	 * @param isBoolean Whether the check box edits a boolean value.
	 */
	public void addCheckBoxField(String name, String value, boolean selected, boolean isBoolean) {
		orderedFields.add(new CheckBoxHandler(name, value, selected, isBoolean));
	}



	/**
	 * Add a group of radio buttons, one for each value.
	 * 
	 * @param group Name of the button group.
	 * @param names Labels of the radio buttons.
	 * @param values Values of the radio buttons.
	 * @param selectedIndex Index of the selected radio button.
	 */
	public void addRadioButtonList(String group, List<String> names, List<String> values, int selectedIndex) {
		// The loop runs over values, so names needs at least as many entries. A selectedIndex
		// outside 0 to size-1 leaves no button selected.
		for (int i = 0; i < values.size(); i++) {
			orderedFields.add(new RadioButtonHandler(names.get(i), values.get(i), group, i == selectedIndex));
		}
	}



	/**
	 * Get all fields in the order they were added.
	 * 
	 * @return Fields of the panel.
	 */
	public List<ElementHandler> getOrderedFields() {
		// The list itself is returned, not a copy. Changes made through it, or through its
		// handlers, change the model.
		return orderedFields;
	}



	/**
	 * Get the text fields.
	 * 
	 * @return Text fields in the order they were added.
	 */
	public List<TextFieldHandler> getTextFields() {
		return getFields(TextFieldHandler.class);
	}



	/**
	 * Get the check boxes.
	 * 
	 * @return Check boxes in the order they were added.
	 */
	public List<CheckBoxHandler> getCheckBoxFields() {
		return getFields(CheckBoxHandler.class);
	}



	/**
	 * Keeps the fields of the given runtime class in their order. A new list is built on each
	 * call, so adding to it leaves the model unchanged.
	 */
	private <T extends ElementHandler> List<T> getFields(Class<T> kind) {
		List<T> result = new ArrayList<T>();
		for (ElementHandler field : orderedFields) {
			if (kind.isInstance(field)) {
				result.add(kind.cast(field));
			}
		}
		return result;
	}



	/**
	 * Get the radio buttons by group.
	 * 
	 * @return Radio buttons of each group, groups in the order they were added.
	 */
	public Map<String, List<RadioButtonHandler>> getRadioButtonGroupsAndFields() {
		// Groups keep the order of their first button. Buttons of one group added at different
		// times still end up in the same list.
		Map<String, List<RadioButtonHandler>> result = new LinkedHashMap<String, List<RadioButtonHandler>>();
		for (ElementHandler field : orderedFields) {
			if (field instanceof RadioButtonHandler) {
				RadioButtonHandler radio = (RadioButtonHandler) field;
				List<RadioButtonHandler> group = result.get(radio.getRaButtonGroup());
				if (group == null) {
					group = new ArrayList<RadioButtonHandler>();
					result.put(radio.getRaButtonGroup(), group);
				}
				group.add(radio);
			}
		}
		return result;
	}



	/**
	 * One field of the panel.
	 */
	public static abstract class ElementHandler {

		private String name;
		private String valueInfo;
		/**
		 * Each field gets its own properties instance.
		 */
		private ComponentProperties componentProperties = new ComponentProperties();

		ElementHandler(String name, String valueInfo) {
			this.name = name;
			this.valueInfo = valueInfo;
		}

		/**
		 * @return Label of the field.
		 */
		public String getName() {
			return name;
		}

		/**
		 * @return Tooltip of the field, or null.
		 */
		public String getValueInfo() {
			return valueInfo;
		}

		public ComponentProperties getComponentProperties() {
			return componentProperties;
		}
	}



	/**
	 * Layout properties of a field component.
	 */
	public static class ComponentProperties {

		// top, right, bottom, left
		private Integer[] insets = new Integer[] { 5, 5, 5, 5 };

		public Integer[] getInsets() {
			// The array itself is returned, so callers change this field's insets in place.
			return insets;
		}
	}



	/**
	 * Text field.
	 */
	public static class TextFieldHandler extends ElementHandler {

		private String value;

		TextFieldHandler(String name, String value, String valueInfo) {
			super(name, valueInfo);
			this.value = value;
		}

		public String getValue() {
			return value;
		}

		public void setValue(String value) {
			this.value = value;
		}
	}



	/**
	 * Check box, for one enumeration value or for a boolean value.
	 */
	public static class CheckBoxHandler extends ElementHandler {

		private String value;
		private boolean selected;
		private boolean isBoolean;

		CheckBoxHandler(String name, String value, boolean selected, boolean isBoolean) {
			// Check boxes and radio buttons carry no tooltip.
			super(name, null);
			this.value = value;
			this.selected = selected;
			this.isBoolean = isBoolean;
		}

		public boolean isSelected() {
			return selected;
		}

		public void setSelected(boolean selected) {
			this.selected = selected;
		}

		public String getValue() {
			return value;
		}

		public boolean isBoolean() {
			return isBoolean;
		}
	}



	/**
	 * Radio button of a button group.
	 */
	public static class RadioButtonHandler extends ElementHandler {

		private String value;
		private String raButtonGroup;
		private boolean selected;

		RadioButtonHandler(String name, String value, String raButtonGroup, boolean selected) {
			super(name, null);
			this.value = value;
			this.raButtonGroup = raButtonGroup;
			this.selected = selected;
		}

		public String getRaButtonGroup() {
			return raButtonGroup;
		}

		public boolean isSelected() {
			return selected;
		}

		public void setSelected(boolean selected) {
			this.selected = selected;
		}

		public String getValue() {
			return value;
		}
	}
}
