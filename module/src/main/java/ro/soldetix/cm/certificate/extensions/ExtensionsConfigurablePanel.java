/*
 * Builds a Swing form from a ConfigurablePanelModel's ordered field handlers and writes every edit
 * back to the XML node of the selected tree node. Text handlers become an optional label, a text
 * field and a set button. Check box handlers become check boxes, and radio handlers become radio
 * buttons grouped by group name. Each change goes from the component into its handler through
 * saveFieldToModel, then setValueToXmlNode passes the whole model to the ExtensionCreatorHandler
 * and asks the validation listener to revalidate. fieldModelMap links each component to its
 * handler for all listeners, and unsavedContent records whether any text field differs from its
 * model value.
 */
package ro.soldetix.cm.certificate.extensions;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import org.openide.util.NbBundle;
import org.w3c.dom.Node;

import ro.soldetix.cm.certificate.extensions.ConfigurablePanelModel.CheckBoxHandler;
import ro.soldetix.cm.certificate.extensions.ConfigurablePanelModel.ElementHandler;
import ro.soldetix.cm.certificate.extensions.ConfigurablePanelModel.RadioButtonHandler;
import ro.soldetix.cm.certificate.extensions.ConfigurablePanelModel.TextFieldHandler;
import ro.soldetix.cm.certificate.extensions.util.ValidationErrorsHandler.ValidationRequestListener;

/**
 * A <code>ExtensionsConfigurablePanel</code> represents a customizer for a XML
 * <code>Node</code>. It uses as data a object <code>ConfigurablePanelModel</code>.
 * All fields of the configurable panel are saved to node after they changes.
 *
 */
public class ExtensionsConfigurablePanel extends JPanel {

    // reference to custom tree node that reference to XML node
    private CustomTreeNode selectedNode;
    /**
     * Supplies the title and the ordered handlers, and is passed whole to the extension handler on
     * every write.
     */
    private ConfigurablePanelModel configurablePanelModel;
    /**
     * Insertion order follows getOrderedFields, so the first entry is the first field built, which
     * setFocusToPanelComponent relies on.
     */
    protected Map<JComponent, ElementHandler> fieldModelMap;
    private static final int DEFAULT_COLUMNS = 30;
    /**
     * Performs the actual write of model values into the XML node.
     */
    private ExtensionCreatorHandler extensionHandler;
    /**
     * Keyed by the radio handler's group name, so buttons with the same name share one group and
     * only one of them can be selected.
     */
    private Map<String, ButtonGroup> buttonGroups;
    /**
     * Holds null for text fields that were built without a label.
     */
    private Map<JTextField, JLabel> labels;
    private JPanel auxiliaryPanel;
    /**
     * Passed to createConstraints as gridx, while gridColumn is passed as gridy, so each placed
     * component moves one grid row down.
     */
    private int gridRow = 0;
    private int gridColumn = 0;
    /**
     * Holds only the most recently built set button; each field's listeners use their own final
     * copy instead.
     */
    private JButton setValueButton;
    private boolean contentValid;
    /**
     * True while any text field differs from its handler's value; the set button clears it.
     */
    private boolean unsavedContent;
    /**
     * A single listener: adding another replaces it.
     */
    private ValidationRequestListener validationRequestListener;

    /**
	 * Creates new form ExtensionsConfigurablePanel
	 */
    public ExtensionsConfigurablePanel(CustomTreeNode selectedNode,
            ConfigurablePanelModel configurablePanelModel,
            ExtensionCreatorHandler extensionHandler) {
        // Runs first so the GridBagLayout is in place before buildPanelComponents adds anything.
        this();
        this.selectedNode = selectedNode;
        this.configurablePanelModel = configurablePanelModel;
        this.extensionHandler = extensionHandler;
        // The maps must exist before buildPanelComponents, which fills them.
        this.buttonGroups = new HashMap<>();
        this.fieldModelMap = new LinkedHashMap<>();
        this.labels = new HashMap<>();
        buildPanelComponents();
    }

    private ExtensionsConfigurablePanel() {
        initComponents();
        // Replaces the GroupLayout installed just above, so that layout's 400 by 300 gaps no
        // longer apply.
        this.setLayout(new GridBagLayout());
        contentValid = false;
    }

    private void buildPanelComponents() {
        String title = configurablePanelModel.getPanelTitle();
        this.setBorder(new TitledBorder(title));
        // This order decides both screen placement and fieldModelMap order.
        List<ElementHandler> list = configurablePanelModel.getOrderedFields();
        JComponent component = null;
        for (ElementHandler element : list) {
            String info = element.getValueInfo();
            if (element instanceof TextFieldHandler) {
                // text field
                String label_text = ((TextFieldHandler) element).getName();
                JLabel label = null;
                // Trace for the first labelled text field: label at gridx 0, gridy 0; field at
                // gridx 1, gridy 0; button at gridx 1, gridy 1; gridColumn ends at 2. The next
                // text field starts again at gridx 0, gridy 2.
                gridRow = 0;
                // With a null or empty name no label is added, so the field goes to gridx 0.
                if (label_text != null && label_text.length() > 0) {
                    label = new JLabel(label_text);
                    this.add(label,
                            createConstraints(gridRow++, gridColumn, null, 0.0,
                            0.0,
                            element.getComponentProperties().getInsets()));
                }
                JTextField tField = new JTextField();
                setValueButton = new JButton(
                        NbBundle.getMessage(ExtensionsConfigurablePanel.class,
                        "ExtensionsConfigurablePanel.setValueButton"));
                // A final copy keeps this field's own button for the listeners after
                // setValueButton is reassigned by later fields.
                final JButton fieldButton = setValueButton;
                tField.setColumns(DEFAULT_COLUMNS);
                // Registered before setText, so filling in the model value fires insertUpdate,
                // which finds the text equal to the value and disables the button. If the value is
                // null or empty no event fires and the button keeps its default enabled state.
                tField.getDocument().addDocumentListener(new ContentChangedDocumentListener(
                        setValueButton, (TextFieldHandler) element));
                String value = ((TextFieldHandler) element).getValue();
                tField.setText(value);
                tField.addFocusListener(new FocusListener() {

                    @Override
                    public void focusGained(FocusEvent e) {
                        // Makes Enter in this field press this field's set button.
                        ExtensionsConfigurablePanel.this.getRootPane().
                                setDefaultButton(fieldButton);
                    }

                    @Override
                    public void focusLost(FocusEvent e) {
                    }
                });
                // Added only after setText, so the hasUnsavedText call triggered by setText does
                // not yet see this field.
                fieldModelMap.put(tField, element);
                labels.put(tField, label);
                component = tField;
                // Fill 2 is GridBagConstraints.HORIZONTAL, and weightx 1.0 gives the field the
                // spare width.
                this.add(tField, createConstraints(gridRow, gridColumn++, 2,
                        1.0, 0.0, element.getComponentProperties().getInsets()));

                setValueButton.addActionListener(new ActionListener() {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // Copies every field, check boxes and radio buttons included, so after
                        // this call every text field matches its model value and clearing
                        // unsavedContent below holds for all of them.
                        saveFieldsToModel();
                        setValueToXmlNode(selectedNode.getXmlNode(),
                                configurablePanelModel);
                        fieldButton.setEnabled(false);
                        unsavedContent = false;
                    }
                });
                this.add(setValueButton,
                        createConstraints(gridRow, gridColumn++, null, 0.0,
                        0.0,
                        new Integer[]{5, 5, 5, 5}));
            } else if (element instanceof CheckBoxHandler) {
                String label_text = ((CheckBoxHandler) element).getName();
                boolean selected = ((CheckBoxHandler) element).isSelected();
                JCheckBox cb = new JCheckBox(label_text, selected);
                // Check boxes are saved and written to XML on every click through ActionHandler.
                cb.addActionListener(new ActionHandler());
                fieldModelMap.put(cb, element);
                component = cb;
                this.add(cb, createConstraints(gridRow, gridColumn++, null, 0.0,
                        0.0, element.getComponentProperties().getInsets()));
            } else if (element instanceof RadioButtonHandler) {
                String label_text = ((RadioButtonHandler) element).getName();
                String group = ((RadioButtonHandler) element).getRaButtonGroup();
                boolean selected = ((RadioButtonHandler) element).isSelected();
                JRadioButton ra = new JRadioButton(label_text, selected);
                ButtonGroup bg = buttonGroups.get(group);
                // Groups are created lazily the first time a group name appears.
                if (bg == null) {
                    bg = new ButtonGroup();
                    buttonGroups.put(group, bg);
                }
                bg.add(ra);
                // Radio buttons are saved when their selection changes and when they lose focus.
                // Each one stores only its own selected flag; a button deselected by its group
                // is written through its own state change.
                ra.addFocusListener(new FocusHandler());
                ra.addItemListener(new ItemListener() {

                    @Override
                    public void itemStateChanged(ItemEvent e) {
                        // The item source is the radio button itself, so it is the key to look up
                        // in fieldModelMap.
                        JComponent source = (JComponent) e.getItemSelectable();
                        saveFieldToModel(fieldModelMap.get(source), source);
                        setValueToXmlNode(selectedNode.getXmlNode(),
                                configurablePanelModel);
                    }
                });
                fieldModelMap.put(ra, element);
                component = ra;
                this.add(ra, createConstraints(gridRow, gridColumn++, null, 0.0,
                        0.0, element.getComponentProperties().getInsets()));

            }
            // Each component's tooltip is the handler's value info.
            if (component != null) {
                component.setToolTipText(info);
            }
        }

    }

    /**
	 * Set focus to first component of panel
	 */
    public void setFocusToPanelComponent() {
        // With the LinkedHashMap the first entry is the first component built; the loop stops
        // after it.
        if (this.fieldModelMap.size() > 0) {
            Set<Entry<JComponent, ElementHandler>> entrySet = this.fieldModelMap.entrySet();
            for (Iterator<Entry<JComponent, ElementHandler>> it = entrySet.iterator(); it.hasNext();) {
                Entry<JComponent, ElementHandler> entry = it.next();
                entry.getKey().requestFocus();
                break;
            }
        }
    }

    public void addAuxiliaryPanel(JPanel panel) {
        auxiliaryPanel = panel;
        // Placed at the next gridy with horizontal fill, at gridx equal to the current gridRow.
        this.add(
                auxiliaryPanel,
                createConstraints(gridRow, gridColumn++, 2, 1.0, 0.0,
                new Integer[]{5, 5, 5, 5}));
    }

    public JPanel getAuxiliarypanel() {
        return this.auxiliaryPanel;
    }

    public boolean isContentValid() {
        return contentValid;
    }

    /**
	 * Check if content was changed and not saved
	 */
    public boolean isUnsavedContent() {
        return unsavedContent;
    }

    /**
     * Rechecks every text field against its handler. A null model value never equals the field
     * text, so such a field counts as unsaved.
     */
    private boolean hasUnsavedText() {
        for (Entry<JComponent, ElementHandler> entry : fieldModelMap.entrySet()) {
            if (entry.getKey() instanceof JTextField
                    && entry.getValue() instanceof TextFieldHandler
                    && !((JTextField) entry.getKey()).getText().equals(
                    ((TextFieldHandler) entry.getValue()).getValue())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches the exact runtime class, so subclasses are excluded. A null class returns all
     * components, in map order.
     */
    public List<JComponent> getComponents(Class clas) {
        List<JComponent> list = new ArrayList<>();
        Set<JComponent> keySet = fieldModelMap.keySet();
        for (Iterator<JComponent> it = keySet.iterator(); it.hasNext();) {
            JComponent key = it.next();
            if (clas == null) {
                list.add(key);
            } else if (key.getClass() == clas) {
                list.add(key);
            }
        }
        return list;
    }

    public void addValidationRequestListener(
            ValidationRequestListener validationRequestListener) {
        this.validationRequestListener = validationRequestListener;
    }

    /**
     * Saves in map order, which is the build order.
     */
    protected void saveFieldsToModel() {
        Set<Entry<JComponent, ElementHandler>> entrySet = this.fieldModelMap.entrySet();
        for (Iterator<Entry<JComponent, ElementHandler>> it = entrySet.iterator(); it.hasNext();) {
            Entry<JComponent, ElementHandler> entry = it.next();
            JComponent component = entry.getKey();
            ElementHandler elementHandler = entry.getValue();
            saveFieldToModel(elementHandler, component);
        }
    }

    /**
     * Casts by handler type and relies on each handler being paired with the component type built
     * for it. A null handler or component is ignored.
     */
    protected void saveFieldToModel(ElementHandler elementHandler,
            JComponent component) {
        if (elementHandler != null && component != null) {
            if (elementHandler instanceof TextFieldHandler) {
                ((TextFieldHandler) elementHandler).setValue(
                        ((JTextField) component).getText());
            } else if (elementHandler instanceof CheckBoxHandler) {
                ((CheckBoxHandler) elementHandler).setSelected(
                        ((JCheckBox) component).isSelected());
            } else if (elementHandler instanceof RadioButtonHandler) {
                ((RadioButtonHandler) elementHandler).setSelected(
                        ((JRadioButton) component).isSelected());
            }

        }
    }

    /**
     * With a null node or model nothing is written and no validation is requested; validation is
     * requested only after a write.
     */
    public void setValueToXmlNode(Node xmlNode, ConfigurablePanelModel model) {
        if (xmlNode != null && model != null) {
            extensionHandler.setModelValueToXmlNode(xmlNode, model);
            if (validationRequestListener != null) {
                validationRequestListener.requestValidation();
            }
        }

    }

    /**
     * Null arguments keep GridBagConstraints defaults. Insets read as top, right, bottom, left,
     * and a shorter array leaves the rest at 0. Every component is anchored WEST.
     */
    private static GridBagConstraints createConstraints(Integer gridx,
            Integer gridy, Integer fill, Double weightx, Double weighty,
            Integer[] insets) {
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        if (gridx != null) {
            gridBagConstraints.gridx = gridx;
        }
        if (gridy != null) {
            gridBagConstraints.gridy = gridy;
        }
        if (fill != null) {
            gridBagConstraints.fill = fill;
        }
        if (weightx != null) {
            gridBagConstraints.weightx = weightx;
        }
        if (weighty != null) {
            gridBagConstraints.weighty = weighty;
        }
        if (insets != null) {
            if (insets.length > 0) {
                gridBagConstraints.insets.top = insets[0];
            }
            if (insets.length > 1) {
                gridBagConstraints.insets.right = insets[1];
            }
            if (insets.length > 2) {
                gridBagConstraints.insets.bottom = insets[2];
            }
            if (insets.length > 3) {
                gridBagConstraints.insets.left = insets[3];
            }
        }
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        return gridBagConstraints;
    }

    /**
     * One per text field. On each edit it compares the whole document with the handler's stored
     * value and enables the set button only when they differ.
     */
    public class ContentChangedDocumentListener implements DocumentListener {

        private JButton buttonToEnable;
        private TextFieldHandler textFieldHandler;

        public ContentChangedDocumentListener(JButton buttonToEnable,
                TextFieldHandler textFieldHandler) {
            this.buttonToEnable = buttonToEnable;
            this.textFieldHandler = textFieldHandler;
        }

        @Override
        public void insertUpdate(DocumentEvent e) {
            updateButtonState(e);
        }

        @Override
        public void removeUpdate(DocumentEvent e) {
            updateButtonState(e);
        }

        @Override
        public void changedUpdate(DocumentEvent e) {
            updateButtonState(e);
        }

        private void updateButtonState(DocumentEvent e) {
            // Does nothing if the event, button or handler is missing.
            if (e != null && buttonToEnable != null && textFieldHandler != null) {
                Document document = e.getDocument();
                String value = textFieldHandler.getValue();
                if (document != null) {
                    String s1;
                    try {
                        s1 = document.getText(0, document.getLength());
                        if (!s1.equals(value)) {
                            buttonToEnable.setEnabled(true);
                            // unsavedContent is shared by all text fields, so it stays set while
                            // any field differs from its model value.
                            unsavedContent = true;
                        } else {
                            buttonToEnable.setEnabled(false);
                            // This field now matches, but another may still differ, so the shared
                            // flag is recomputed across all fields.
                            unsavedContent = hasUnsavedText();
                        }
                    } catch (BadLocationException ex) {
                        buttonToEnable.setEnabled(true);
                        unsavedContent = true;
                    }

                }

            }
        }
    }

    /**
     * Attached to radio buttons, so their current selection is saved and written again when they
     * lose focus.
     */
    private class FocusHandler implements FocusListener {

        @Override
        public void focusGained(FocusEvent e) {
        }

        @Override
        public void focusLost(FocusEvent e) {
            // Only JComponents are registered with this listener, so the cast holds.
            JComponent component = (JComponent) e.getComponent();
            if (component != null) {
                ElementHandler elementHandler = fieldModelMap.get(component);
                saveFieldToModel(elementHandler, component);
                setValueToXmlNode(selectedNode.getXmlNode(),
                        configurablePanelModel);
            }
        }
    }

    /**
     * Attached to check boxes: each click saves that box's selection and writes the model to the
     * XML node.
     */
    private class ActionHandler implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            if (e != null) {
                JComponent component = (JComponent) e.getSource();
                ElementHandler elementHandler = fieldModelMap.get(component);
                saveFieldToModel(elementHandler, component);
                setValueToXmlNode(selectedNode.getXmlNode(),
                        configurablePanelModel);

            }
        }
    }

    /**
     * Uses the private constructor, so no model, handler or maps are set; the panel shows only the
     * information label under its GridBagLayout.
     */
    public static ExtensionsConfigurablePanel getEmptyPanelInstance() {
        ExtensionsConfigurablePanel extensionsConfigurablePanel =
                new ExtensionsConfigurablePanel();
        JLabel jLabel = createInformationLabel();
        extensionsConfigurablePanel.add(jLabel);
        return extensionsConfigurablePanel;
    }

    private static JLabel createInformationLabel() {
        JLabel infoLabel = new JLabel();
        String s = NbBundle.getMessage(ExtensionsConfigurablePanel.class,
                "ExtensionsConfigurablePanel.informationMessage");
        // Wrapping the text in html lets the label break long messages over several lines.
        infoLabel.setText("<html>" + s + "</html>");
        infoLabel.setHorizontalAlignment(SwingConstants.CENTER);
        return infoLabel;
    }

    /**
	 * This method is called from within the constructor to initialize the form.
	 */
    private void initComponents() {

        // Installs a GroupLayout with 400 by 300 gaps; the private constructor replaces it with a
        // GridBagLayout right afterwards.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING).
                addGap(0, 400, Short.MAX_VALUE));
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING).
                addGap(0, 300, Short.MAX_VALUE));
    }
}
