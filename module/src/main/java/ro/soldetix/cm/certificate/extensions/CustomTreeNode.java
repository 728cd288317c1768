package ro.soldetix.cm.certificate.extensions;

import javax.swing.tree.DefaultMutableTreeNode;

import org.apache.xerces.xs.XSTypeDefinition;
import org.openide.util.NbBundle;
import org.w3c.dom.Node;

import ro.soldetix.cm.certificates.extensions.util.SchemaElementWrapper;

/**
 * Node of the extensions tree. It joins the schema element, the XML node of the extensions model
 * and, for leaf elements, the editor model.
 * 
 */
public class CustomTreeNode extends DefaultMutableTreeNode {

	private SchemaElementWrapper schemaElementWrapper;
	private Node xmlNode;
	private String displayName;
	private int nodePosition;
	private boolean critical;
	private ConfigurablePanelModel configurablePanelModel;



	/**
	 * Constructor.
	 * 
	 * @param schemaElementWrapper Schema element of the node.
	 * @param xmlNode XML node in the extensions model.
	 * @param displayName Name shown in the tree.
	 * @param allowsChildren Whether the node can have children.
	 * @param nodePosition Position of the element among its siblings, -1 if unknown.
	 */
	public CustomTreeNode(SchemaElementWrapper schemaElementWrapper, Node xmlNode, String displayName, boolean allowsChildren, int nodePosition) {
		// The wrapper is also the user object. toString is overridden, so the tree shows the
		// display name and not the wrapper.
		super(schemaElementWrapper, allowsChildren);
		this.schemaElementWrapper = schemaElementWrapper;
		this.xmlNode = xmlNode;
		this.displayName = displayName;
		this.nodePosition = nodePosition;
	}



	public Node getXmlNode() {
		return xmlNode;
	}



	public int getNodePosition() {
		return nodePosition;
	}



	public XSTypeDefinition getTypeDefinition() {
		// Delegates to the wrapper. This is the type used to decide which children the node may
		// take.
		return schemaElementWrapper.getTypeDefinition();
	}



	public SchemaElementWrapper getXSElementDeclaration() {
		return schemaElementWrapper;
	}



	public void setCritical(boolean critical) {
		this.critical = critical;
	}



	public void setConfigurablePanelModel(ConfigurablePanelModel configurablePanelModel) {
		this.configurablePanelModel = configurablePanelModel;
	}



	public ConfigurablePanelModel getConfigurablePanelModel() {
		return configurablePanelModel;
	}



	@Override
	public String toString() {
		// The critical flag only changes the label. It is not written to the XML node here.
		if (critical) {
			return displayName + " (" + NbBundle.getMessage(CustomTreeNode.class, "CustomTreeNode.critical") + ")";
		}
		return displayName;
	}
}
