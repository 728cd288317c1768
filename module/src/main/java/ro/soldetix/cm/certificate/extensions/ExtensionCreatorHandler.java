package ro.soldetix.cm.certificate.extensions;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.xerces.parsers.DOMParser;
import org.apache.xerces.xs.ElementPSVI;
import org.apache.xerces.xs.XSComplexTypeDefinition;
import org.apache.xerces.xs.XSElementDeclaration;
import org.apache.xerces.xs.XSTypeDefinition;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

import ro.soldetix.cm.certificate.extensions.util.Utils;
import ro.soldetix.cm.certificates.extensions.ExtensionsXMLModel;
import ro.soldetix.cm.certificates.extensions.XSDStructureParser;
import ro.soldetix.cm.certificates.extensions.util.AnnotationAttributes;
import ro.soldetix.cm.certificates.extensions.util.StringSplitter;
import ro.soldetix.cm.certificates.extensions.util.SchemaElementWrapper;

/**
 * Manager class for extensions UI component and XML model.
 * 
 */
public class ExtensionCreatorHandler {

	private JTree tree;
	private DefaultTreeModel treeModel;
	private DefaultMutableTreeNode rootNode;
	private TreePath rootNodePath;
	private XSDStructureParser structureParser;
	private ExtensionsXMLModel xmlModel;

	private SubjectPublicKeyInfo subjectPublicKeyInfo;



	/**
	 * Constructor.
	 * 
	 * @param tree Extensions UI component.
	 * @param extensionsStructureParser
	 * @throws SAXException
	 * @throws ParserConfigurationException
	 * @throws MalformedURLException
	 */
	public ExtensionCreatorHandler(JTree tree, XSDStructureParser extensionsStructureParser) throws SAXException, ParserConfigurationException, MalformedURLException {
		this.tree = tree;
		// This model is replaced in init. The assignment only matters until init runs.
		this.treeModel = (DefaultTreeModel) tree.getModel();
		tree.setComponentPopupMenu(null);
		this.structureParser = extensionsStructureParser;
		this.xmlModel = new ExtensionsXMLModel();
		init();
	}



	/**
	 * Initialize extensions UI component and the XML model.
	 * 
	 * @throws SAXException
	 * @throws ParserConfigurationException
	 * @throws MalformedURLException
	 */
	private void init() throws SAXException, ParserConfigurationException, MalformedURLException {
		xmlModel.reset();
		XSElementDeclaration rootElement = structureParser.getRootElementDeclaration();
		XSTypeDefinition rootType = structureParser.getRootType();
		SchemaElementWrapper rootElementWrapper = new SchemaElementWrapper(rootElement, ((XSComplexTypeDefinition) rootType).getParticle());
		// The root is created with position 1 and is always allowed to have children. Its XML node
		// is the XML model's root node, so every later insertion hangs under it.
		rootNode = new CustomTreeNode(rootElementWrapper, xmlModel.getRootNode(), rootElement.getName(), true, 1);
		// A fresh tree model replaces the one taken from the tree in the constructor. Every later
		// insert and remove goes through this field, so it must be the model the tree is showing.
		treeModel = new DefaultTreeModel(rootNode);
		rootNodePath = new TreePath(rootNode);
		tree.setModel(treeModel);
	}



	/**
	 * Set the public key.
	 * 
	 * @param subjectPublicKeyInfo Public key.
	 */
	public void setSubjectPublicKeyInfo(SubjectPublicKeyInfo subjectPublicKeyInfo) {
		this.subjectPublicKeyInfo = subjectPublicKeyInfo;
	}



	/**
	 * Get the public key.
	 * 
	 * @return Public key.
	 */
	public SubjectPublicKeyInfo getSubjectPublicKeyInfo() {
		return subjectPublicKeyInfo;
	}



	/**
	 * Load extensions in extensions UI component from the XML file, based on extensions standard XSD.
	 * 
	 * @param xmlFile File stored requested extensions.
	 * @throws SAXNotRecognizedException
	 * @throws SAXNotSupportedException
	 * @throws SAXException
	 * @throws IOException
	 * @throws ParserConfigurationException
	 */
	public void loadExtensionsFromXml(File xmlFile) throws SAXNotRecognizedException, SAXNotSupportedException, SAXException, IOException, ParserConfigurationException {
		// A null file leaves the current tree and model unchanged.
		if (xmlFile != null) {
			DOMParser parser = new DOMParser();
			// do not resolve external entities or external DTDs of the loaded file
			parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			parser.setFeature("http://apache.org/xml/features/validation/schema", true);
			// The PSVI document class lets elements be cast to ElementPSVI in appendElementNode.
			parser.setProperty("http://apache.org/xml/properties/dom/document-class-name", "org.apache.xerces.dom.PSVIDocumentImpl");
			// Validation uses the bundled schema instead of any schema location named in the file.
			parser.setProperty("http://apache.org/xml/properties/schema/external-schemaLocation",getXsdResource().toExternalForm());
			parser.parse(xmlFile.getAbsolutePath());
			Document doc = parser.getDocument();
			DOMConfiguration config = doc.getDomConfig();
			// Revalidating through the DOM configuration with PSVI enabled is what makes each
			// element an ElementPSVI. Without it, appendElementNode finds no element declaration
			// and skips the element.
			config.setParameter("validate", true);
			config.setParameter("schema-type", "http://www.w3.org/2001/XMLSchema");
			config.setParameter("schema-location", getXsdResource().toExternalForm());
			config.setParameter("psvi", true);
			doc.normalizeDocument();
			NodeList children = doc.getDocumentElement().getChildNodes();
			int childrenLength = children.getLength();
			// reset the UI component and XML model
			init();
			for (int i = 0; i < childrenLength; i++) {
				Node child = children.item(i);
				if (child.getNodeType() == Node.ELEMENT_NODE) {
					// The cast of rootNode is valid because init always builds the root as a
					// CustomTreeNode.
					CustomTreeNode customTreeNode = appendElementNode((Element) child, (CustomTreeNode) rootNode);
					// The critical flag is set only on top-level extensions. A missing attribute
					// reads as false.
					customTreeNode.setCritical((Boolean.valueOf(xmlModel.getAttribute((Element) customTreeNode.getXmlNode(), "critical"))));
					((DefaultTreeModel)getTree().getModel()).nodeChanged(customTreeNode);
				}
			}
			expandTree(rootNodePath);
		}
	}



	/**
	 * Recursive method for extensions load.
	 * 
	 * @param xmlElement
	 * @param parentTreeNode
	 * @return New node created.
	 */
	private CustomTreeNode appendElementNode(Element xmlElement, CustomTreeNode parentTreeNode) {
	    CustomTreeNode result = null;
	    // Elements without PSVI information, and their whole subtrees, are skipped and yield null.
	    // The top-level caller then dereferences that result, so loaded top-level elements must
	    // carry PSVI.
	    if ((xmlElement != null) && (parentTreeNode != null) && (xmlElement instanceof ElementPSVI)) {
	        ElementPSVI xSElementDeclaration = (ElementPSVI) xmlElement;
	        SchemaElementWrapper schemaElementWrapper = new SchemaElementWrapper(xSElementDeclaration.getElementDeclaration());
	        String attrValue = AnnotationAttributes.getAttribute(XSDStructureParser.getAppInfo(schemaElementWrapper), "nodeType", "http://www.soldetix.com/CertificateExtensions");
	        // leaf elements are imported together with their content
	        boolean isLeaf = ((attrValue != null) && attrValue.equals("leaf"));
	        // The import is deep only for leaf elements. Non-leaf elements are imported without
	        // their children, because the loop below imports each child element separately and
	        // appends it through insertTreeNode. A deep import would duplicate those children in
	        // the XML model.
	        Node node = xmlModel.getDocument().importNode(xmlElement, isLeaf);
	        result = insertTreeNode(schemaElementWrapper, node, parentTreeNode, false);
	        // get children of parameter XML node
	        NodeList children = xmlElement.getChildNodes();
	        int childrenLength = children.getLength();
	        for (int i = 0; i < childrenLength; i++) {
	            Node child = children.item(i);
	            if (!isLeaf && child.getNodeType() == Node.ELEMENT_NODE) {
	                appendElementNode((Element) child, result);
	            }
	        }
	    }
	    return result;
	}


	/**
	 * Create a new extension field (UI and XML) based on parameter info and inserts it into parameter parent node. If
	 * parameter selectCreatedTreeNode is true, the new node will be selected.
	 * 
	 * @param selectedSchemaElementWrapper XSDStructureParser wrapper over the new extension element.
	 * @param parentTreeNode Parent node.
	 * @param selectCreatedTreeNode Whether the new extension node should be selected or not.
	 * @return New tree node.
	 */
	public CustomTreeNode createExtensionFieldNode(SchemaElementWrapper selectedSchemaElementWrapper, CustomTreeNode parentTreeNode, boolean selectCreatedTreeNode) {
		Node node = xmlModel.createNode(selectedSchemaElementWrapper.getElementDeclaration().getName(), null);

		return insertTreeNode(selectedSchemaElementWrapper, node, parentTreeNode, selectCreatedTreeNode);
	}



	/**
	 * Inserts the XML node and creates the tree node for a new extension field. If parameter selectCreatedTreeNode is
	 * true, the new node will be selected.
	 * 
	 * @param selectedSchemaElementWrapper XSDStructureParser wrapper over the new extension element.
	 * @param xmlNode XML node for the new extension field.
	 * @param parentTreeNode Parent node.
	 * @param selectCreatedTreeNode Whether the new extension node should be selected or not.
	 * @return New tree node.
	 */
	private CustomTreeNode insertTreeNode(SchemaElementWrapper selectedSchemaElementWrapper, Node xmlNode, CustomTreeNode parentTreeNode, boolean selectCreatedTreeNode) {
		boolean allowsChildren = true;
		String attrValue = AnnotationAttributes.getAttribute(XSDStructureParser.getAppInfo(selectedSchemaElementWrapper), "nodeType", "http://www.soldetix.com/CertificateExtensions");
		if ((attrValue != null) && attrValue.equals("leaf")) {
			allowsChildren = false;
		}
		// search for the position of the tree node (used for insertion into correct place in XML)
		String positionAttribute = AnnotationAttributes.getAttribute(XSDStructureParser.getAppInfo(selectedSchemaElementWrapper), "position", "http://www.soldetix.com/CertificateExtensions");
		int position = -1;
		if (positionAttribute != null) {
			try {
				position = Integer.parseInt(positionAttribute);
			} catch (NumberFormatException e) {
			}
		}

		// search for the parent node and the child for insertion in XML model
		CustomTreeNode parent = parentTreeNode;
		Node parentNode = parent.getXmlNode();
		// A position of -1 (attribute missing or not a number) is lower than any non-negative
		// child position, so the node goes before the earliest such child in the XML. The tree
		// child itself is still always appended at the end.
		CustomTreeNode nextNode = findChildAfterPosition(parent, position);

		// find the next XML node to insert the new node
		Node nextXmlNode = null;
		if (nextNode != null) {
			nextXmlNode = nextNode.getXmlNode();
		}

		// insert into XML model, if the new node is not the last one
		if (nextXmlNode != null) {
			xmlModel.insertBefore(parentNode, xmlNode, nextXmlNode);
		} else {
			xmlModel.appendChild(parentNode, xmlNode);
		}

		// The display name falls back to the XML local name when no readable name is found.
		String displayName = Utils.resolveName(ExtensionCreatorHandler.class, "ExtensionItemsReadableName." + xmlNode.getLocalName(), xmlNode.getLocalName());
		CustomTreeNode addedNode = new CustomTreeNode(selectedSchemaElementWrapper, xmlNode, displayName, allowsChildren, position);
		// Only leaf nodes get an editor panel, filled from the trimmed text content of their XML
		// node. A newly created node therefore starts with empty content.
		if (!allowsChildren) {
			addedNode.setConfigurablePanelModel(createPanelModel(selectedSchemaElementWrapper, selectedSchemaElementWrapper.getElementDeclaration().getTypeDefinition(), xmlNode
					.getTextContent().trim()));
		}
		// The tree node is always added as the last child, while the XML node was placed by
		// position above. Tree order can therefore differ from XML order, but
		// findChildAfterPosition only relies on the positions stored in the tree nodes.
		treeModel.insertNodeInto(addedNode, parent, parent.getChildCount());
		if (selectCreatedTreeNode) {
			setSelectedTreePath(new TreePath(addedNode.getPath()));
		}
		return addedNode;
	}



	/**
	 * Creates the node for a mandatory element under the parent node and, recursively, its mandatory children.
	 * 
	 * @param selectedSchemaElementWrapper Element wrapper.
	 * @param selectedNode Parent node.
	 */
	public void addMandatoryChildren(SchemaElementWrapper selectedSchemaElementWrapper, CustomTreeNode selectedNode) {
		// Only elements with minOccurs above zero are created, so optional children are left out.
		// Each created node's allowed children are then checked recursively, building the whole
		// mandatory subtree.
		if ((selectedSchemaElementWrapper != null) && (selectedNode != null) && selectedSchemaElementWrapper.getMinOccurs() > 0
				&& XSDStructureParser.canHaveChildren(selectedNode.getTypeDefinition())) {
			CustomTreeNode node = createExtensionFieldNode(selectedSchemaElementWrapper, selectedNode, false);
			for (SchemaElementWrapper child : getPossibleChildren(node)) {
				addMandatoryChildren(child, node);
			}
		}
	}



	/**
	 * Marks the XML node for corresponding tree node as critical (as isCritical is true) or not.
	 * 
	 * @param node Tree node to be marked as critical.
	 * @param isCritical Critical or not critical.
	 */
	public void addCriticalExtensionAttribute(CustomTreeNode node, boolean isCritical) {
		Node xmlNode = node.getXmlNode();
		// Only element nodes can carry the critical attribute. For any other node kind, this call
		// does nothing and isCriticalExtension reports false.
		if (xmlNode.getNodeType() == Node.ELEMENT_NODE) {
			xmlModel.setAttribute((Element)xmlNode,"critical",String.valueOf(isCritical));
		}
	}



	/**
	 * Check if the extension XML node for corresponding tree node is critical.
	 * 
	 * @param node Tree node to be checked for critical mark.
	 * @return Whether the node is critical or not.
	 */
	public boolean isCriticalExtension(CustomTreeNode node){
		boolean result = false;
		Node xmlNode = node.getXmlNode();
		if (xmlNode.getNodeType() == Node.ELEMENT_NODE) {
			result = (Boolean.valueOf(xmlModel.getAttribute((Element) xmlNode, "critical")));
		}
		return result;
	}



	/**
	 * Remove from extensions XML model and from UI component the node corresponding to parameter tree node path and all
	 * its child nodes.
	 * 
	 * @param nodePath Tree node path to be removed.
	 */
	public void removeNode(TreePath nodePath) {
		// remove the node from XML model and tree model
		Node node = ((CustomTreeNode) nodePath.getLastPathComponent()).getXmlNode();
		// The XML node is removed before the tree node, because the tree path is still needed to
		// reach it. Afterwards the selection moves to the first remaining sibling, or to the
		// parent when no siblings are left.
		xmlModel.removeNode(node);
		treeModel.removeNodeFromParent((CustomTreeNode) nodePath.getLastPathComponent());
		// select the first child of the node parent, or the parent itself if it has no children left
		TreePath parentPath = nodePath.getParentPath();
		// A path with no parent is the root, and then nothing is selected.
		if (parentPath != null) {
			if (((CustomTreeNode) parentPath.getLastPathComponent()).getChildCount() > 0) {
				TreeNode[] path = (((CustomTreeNode) (((CustomTreeNode) parentPath.getLastPathComponent()).getFirstChild()))).getPath();
				setSelectedTreePath(new TreePath(path));
			} else {
				setSelectedTreePath(parentPath);
			}
		}
	}



	/**
	 * Removes all children nodes and modify the extensions XML internal model.
	 * 
	 * @param parentNodeTreePath Tree path to the node which children should be deleted.
	 */
	public void removeAllChildNodes(TreePath parentNodeTreePath) {
		CustomTreeNode parentNode = (CustomTreeNode) parentNodeTreePath.getLastPathComponent();
		Node xmlNode = parentNode.getXmlNode();
		// Children are removed without model events, so reloadTree is required for the tree to
		// show the change.
		parentNode.removeAllChildren();
		xmlModel.removeChildNodes(xmlNode);
		reloadTree();
		setSelectedTreePath(parentNodeTreePath);
	}



	/**
	 * Set the selected node by tree path.
	 * 
	 * @param path Node tree path.
	 */
	public void setSelectedTreePath(TreePath path) {
		tree.setSelectionPath(path);
	}



	/**
	 * Get the selected node tree path.
	 * 
	 * @return Selected node tree path.
	 */
	public TreePath getSelectedTreePath() {
		return tree.getSelectionPath();
	}



	/**
	 * Dislay the extensions model.
	 */
	public void reloadTree() {
		((DefaultTreeModel) tree.getModel()).reload();
	}



	/**
	 * Get all children possibilities for parameter node.
	 * 
	 * @param selectedNode Node to check.
	 * @return List of children possibilities for parameter node.
	 */
	public List<SchemaElementWrapper> getPossibleChildren(CustomTreeNode selectedNode) {
		List<SchemaElementWrapper> retList = new LinkedList<SchemaElementWrapper>();
		if ((selectedNode != null) && selectedNode.getAllowsChildren()) {
			XSTypeDefinition typeDefinition = selectedNode.getTypeDefinition();
			Node xmlNode = selectedNode.getXmlNode();
			List<SchemaElementWrapper> childParticles = XSDStructureParser.getChildParticles(typeDefinition);
			for (SchemaElementWrapper childParticle : childParticles) {
				if (canAddChild(childParticle, selectedNode.getXSElementDeclaration(), xmlNode)) {
					retList.add(childParticle);
				}
			}
		}
		return retList;
	}



	/**
	 * Get the tree path to the root tree model node.
	 * 
	 * @return Tree path to the root tree model node.
	 */
	public TreePath getRootNodeTreePath() {
		return new TreePath(rootNode.getPath());
	}



	/**
	 * Check whether the parameter child element can be added as a child of the parent element, based on the parent
	 * element kind and on the children already present in the parent XML node.
	 * 
	 * @param childElementWrapper Child element wrapper.
	 * @param parentElementWrapper Parent element wrapper.
	 * @param parentNode Parent XML node.
	 * @return Whether the parameter child element can appear as parent child or not.
	 */
	private boolean canAddChild(SchemaElementWrapper childElementWrapper, SchemaElementWrapper parentElementWrapper, Node parentNode) {
		boolean retValue = false;
		if ((childElementWrapper != null) && (parentElementWrapper != null) && (parentNode != null)) {
			String childElementName = childElementWrapper.getElementDeclaration().getName();
			// Allow adding node to a simple list or a sequence
			if (XSDStructureParser.isListElement(parentElementWrapper.getElementDeclaration())) {
				NodeList childNodes = parentNode.getChildNodes();
				int nodesLength = childNodes.getLength();
				if (nodesLength == 0) {
					retValue = true;
				} else {
					// If the parent list already has children, only a repeated element is allowed,
					// and only when every existing child has the same name. Mixing element kinds
					// in a list is refused. With maxOccurs 3 and two same-named children present,
					// one more is allowed; with three present, none is.
					if (childElementWrapper.isRepeated()) {
						long numberOfSameElementsExtistingInDocument = 0L;
						for (int i = 0; i < nodesLength; i++) {
							Node childNode = childNodes.item(i);
							if (childNode.getLocalName().equals(childElementName)) {
								numberOfSameElementsExtistingInDocument++;
							}
						}

						// allowed as sequence
						if (numberOfSameElementsExtistingInDocument == nodesLength) {
							if (childElementWrapper.isUnbounded()) {
								retValue = true;
							} else {
								if (numberOfSameElementsExtistingInDocument < childElementWrapper.getMaxOccurs()) {
									retValue = true;
								}
							}
						}
					}
				}
			} else {
				// Parents that are neither list elements nor simple elements never accept children
				// here.
				if (XSDStructureParser.isSimpleElement(parentElementWrapper.getElementDeclaration())) {
					if ((childElementName != null) && (childElementName.length() > 0)) {
						// Unbounded children, or a parent type with open content, are always
						// allowed. Otherwise the count of same-named children must stay below
						// maxOccurs. With maxOccurs 1, an element already present cannot be added
						// again.
						if (childElementWrapper.isUnbounded() || XSDStructureParser.allowsOpenContent(parentElementWrapper.getTypeDefinition())) {
							retValue = true;
						} else {
							NodeList childNodes = parentNode.getChildNodes();
							long numberOfSameElementsExtistingInDocument = 0L;
							int nodesLength = childNodes.getLength();
							for (int i = 0; i < nodesLength; i++) {
								Node childNode = childNodes.item(i);
								if (childNode.getLocalName().equals(childElementName)) {
									numberOfSameElementsExtistingInDocument++;
								}
							}

							if (numberOfSameElementsExtistingInDocument < childElementWrapper.getMaxOccurs()) {
								retValue = true;
							}
						}
					}
				}
			}
		}
		return retValue;
	}



	/**
	 * Create the UI editor.
	 * 
	 * @param wrapper Element wrapper.
	 * @param typeDefinition Type of the element.
	 * @param valueAsString String representation of the corresponding XML node content.
	 * @return UI editor.
	 */
	private ConfigurablePanelModel createPanelModel(SchemaElementWrapper wrapper, XSTypeDefinition typeDefinition, String valueAsString) {
		return fillPanelModel(wrapper, typeDefinition, new ConfigurablePanelModel(wrapper.getElementDeclaration().getName()), valueAsString);
	}



	/**
	 * Recursive method used to create the UI editor.
	 * 
	 * @param wrapper Element wrapper.
	 * @param typeDefinition Type of the element.
	 * @param panelModel Part of the UI editor model to be filled.
	 * @param valueAsString String representation of the corresponding XML node content.
	 * @return UI editor model part.
	 */
	private ConfigurablePanelModel fillPanelModel(SchemaElementWrapper wrapper, XSTypeDefinition typeDefinition, ConfigurablePanelModel panelModel, String valueAsString) {
		if ((wrapper != null) && (typeDefinition != null)) {
			if (typeDefinition.getTypeCategory() == XSTypeDefinition.COMPLEX_TYPE) {
				// OpenType and AttributeValue are edited as a single text field, and their inner
				// structure is never expanded into separate fields.
				if ("OpenType".equals(typeDefinition.getName()) || "AttributeValue".equals(typeDefinition.getName())) {
					String wrapperName = wrapper.getElementDeclaration().getName();
					panelModel.addTextField(Utils.resolveName(ExtensionCreatorHandler.class, "ExtensionItemsReadableName." + wrapperName, wrapperName), valueAsString, AnnotationAttributes
							.getAttribute(XSDStructureParser.getAppInfo(wrapper), "contentInfo", "http://www.soldetix.com/CertificateExtensions"));
				} else {
					XSComplexTypeDefinition complexTypeDefinition = (XSComplexTypeDefinition) typeDefinition;
					// Complex types with simple content are edited through their simple type, so
					// the same value string reaches the simple type handling.
					if (complexTypeDefinition.getContentType() == XSComplexTypeDefinition.CONTENTTYPE_SIMPLE) {
						panelModel = fillPanelModel(wrapper, complexTypeDefinition.getSimpleType(), panelModel, valueAsString);
					} else {
						List<SchemaElementWrapper> childParticles = XSDStructureParser.getChildParticles(typeDefinition);
						for (SchemaElementWrapper child : childParticles) {
							// Every child particle receives the same parent value string and adds
							// its fields into one shared panel model.
							panelModel = fillPanelModel(child, child.getTypeDefinition(), panelModel, valueAsString);
						}
					}
				}
			} else {
				panelModel = fillPanelModelFromType(panelModel, typeDefinition, wrapper, valueAsString);
			}
		}
		return panelModel;
	}



	/**
	 * Create the UI editor model for parameter simple type.
	 * 
	 * @param panelModel UI editor model to be completed.
	 * @param typeDefinition Simple type.
	 * @param wrapper Element wrapper.
	 * @param valueAsString String representation of the corresponding XML node content.
	 * @return UI editor model part for parameter node.
	 */
	private ConfigurablePanelModel fillPanelModelFromType(ConfigurablePanelModel panelModel, XSTypeDefinition typeDefinition, SchemaElementWrapper wrapper, String valueAsString) {
		if (typeDefinition != null) {
			if (typeDefinition.getName() != null) {
				// Named types handled directly end the walk. Anonymous or other derived types
				// recurse to their base type until one of these names, or anyType, is reached.
				if (typeDefinition.getName().equals("hexBinary") || typeDefinition.getName().equals("ObjectIdentifier") || typeDefinition.getName().equals("integer")
						|| typeDefinition.getName().equals("string") || typeDefinition.getName().equals("dateTime") || typeDefinition.getName().equals("anyURI")) {
					String wrapperName = wrapper.getElementDeclaration().getName();
					panelModel.addTextField(Utils.resolveName(ExtensionCreatorHandler.class, "ExtensionItemsReadableName." + wrapperName, wrapperName), valueAsString, AnnotationAttributes
							.getAttribute(XSDStructureParser.getAppInfo(wrapper), "contentInfo", "http://www.soldetix.com/CertificateExtensions"));
				} else if (typeDefinition.getName().equals("ReasonFlags") || typeDefinition.getName().equals("KeyUsageType") || typeDefinition.getName().equals("NetscapeCertTypeSimpleType")
						|| typeDefinition.getName().equals("ExtendedKeyUsageType") || typeDefinition.getName().equals("AIAAccessMethod") || typeDefinition.getName().equals("SIAAccessMethod")) {
					String restrictionTypeIndexAttribute = AnnotationAttributes.getAttribute(XSDStructureParser.getAppInfo(typeDefinition), "restrictionTypeIndex",
							"http://www.soldetix.com/CertificateExtensions");
					// A missing or non-numeric restrictionTypeIndex falls back to 1, which gives a
					// plain text field. 2 gives one checkbox per enumeration value, 3 gives a
					// radio list, and any other value adds nothing.
					int restrictionTypeIndex = 1;
					if (restrictionTypeIndexAttribute != null) {
						try {
							restrictionTypeIndex = Integer.parseInt(restrictionTypeIndexAttribute);
						} catch (NumberFormatException e) {
						}
					}
					if (restrictionTypeIndex == 1) {
						String wrapperName = wrapper.getElementDeclaration().getName();
						panelModel.addTextField(Utils.resolveName(ExtensionCreatorHandler.class, "ExtensionItemsReadableName." + wrapperName, wrapperName), valueAsString, AnnotationAttributes
								.getAttribute(XSDStructureParser.getAppInfo(wrapper), "contentInfo", "http://www.soldetix.com/CertificateExtensions"));
					} else if (restrictionTypeIndex == 2) {
						List<String> enumValues = XSDStructureParser.getEnumValues(wrapper.getTypeDefinition());

						// Space separated values currently set in the XML node content, like "keyCertSign cRLSign",
						// in order to know which should be checked.
						List<String> selectedFlags = StringSplitter.split(valueAsString, " ");

						for (String value : enumValues) {
							panelModel.addCheckBoxField(Utils.resolveName(ExtensionCreatorHandler.class, typeDefinition.getName() + "." + value, value), value, selectedFlags.contains(value));
						}
					} else if (restrictionTypeIndex == 3) {
						List<String> enumValues = XSDStructureParser.getEnumValues(wrapper.getTypeDefinition());
						// The last enum value found in the XML node content is selected
						List<String> flags = StringSplitter.split(valueAsString, " ");
						List<String> radioButtonLabelList = new ArrayList<String>();
						// If no enumeration value appears in the content, the first radio button
						// is selected. If several appear, the last one in enumeration order wins.
						int selectedIndex = 0;
						int i = 0;
						for (String flag : enumValues) {
							if (flags.contains(flag)) {
								selectedIndex = i;
							}
							radioButtonLabelList.add(Utils.resolveName(ExtensionCreatorHandler.class, typeDefinition.getName() + "." + flag, flag));
							i++;
						}
						panelModel.addRadioButtonList(typeDefinition.getName(), radioButtonLabelList, enumValues, selectedIndex);
					}

				} else if (typeDefinition.getName().equals("boolean")) {
					String wrapperName = wrapper.getElementDeclaration().getName();
					panelModel.addCheckBoxField(Utils.resolveName(ExtensionCreatorHandler.class, typeDefinition.getName() + "." + wrapperName, wrapperName), wrapperName,
							valueAsString.equalsIgnoreCase(Boolean.TRUE.toString()), true);
				} else if (typeDefinition.getName().equals("anyType")) {
					// Arrived at base type finish!
					return panelModel;
				} else {
					// Continue with base type...
					fillPanelModelFromType(panelModel, typeDefinition.getBaseType(), wrapper, valueAsString);
				}
			} else {
				// Continue with base type...
				fillPanelModelFromType(panelModel, typeDefinition.getBaseType(), wrapper, valueAsString);
			}
		}
		return panelModel;
	}



	/**
	 * Expand parameter node and all its children.
	 * 
	 * @param nodePath Node to be expanded.
	 */
	public void expandTree(TreePath nodePath) {
		TreeNode node = (TreeNode) nodePath.getLastPathComponent();
		if (node.getChildCount() >= 0) {
			for (Enumeration enumeration = node.children(); enumeration.hasMoreElements();) {
				TreeNode n = (TreeNode) enumeration.nextElement();
				TreePath path = nodePath.pathByAddingChild(n);
				expandTree(path);
			}
		}
		// Children are expanded before their parent, so the whole subtree ends up expanded.
		tree.expandPath(nodePath);
	}



	/**
	 * Write in the parameter XML node the value edited in the UI panel.
	 * 
	 * @param xmlNode XML node for which the value should be set.
	 * @param configurablePanelModel UI panel editor model with new value.
	 */
	public void setModelValueToXmlNode(Node xmlNode, ConfigurablePanelModel configurablePanelModel) {
		if ((xmlNode != null) && (configurablePanelModel != null)
				&& (!xmlNode.hasChildNodes() || (xmlNode.hasChildNodes() && (xmlNode.getChildNodes().getLength() == 1)))) {
			List<ConfigurablePanelModel.TextFieldHandler> textFields = configurablePanelModel.getTextFields();
			if ((textFields != null) && (textFields.size() > 0)) {
				((Element) xmlNode).setTextContent(textFields.get(0).getValue());
			} else {
				List<ConfigurablePanelModel.CheckBoxHandler> checkBoxFields = configurablePanelModel.getCheckBoxFields();
				if ((checkBoxFields != null) && (checkBoxFields.size() > 0)) {
					String valueString = "";
					for (ConfigurablePanelModel.CheckBoxHandler checkBox : checkBoxFields) {
						if (checkBox.isBoolean()) {
							// Boolean checkboxes always write true or false, while enumeration
							// checkboxes write their value only when selected. The result is a
							// space-separated list, trimmed of the trailing space.
							valueString += String.valueOf(checkBox.isSelected()) + " ";
						} else {
							if (checkBox.isSelected()) {
								valueString += checkBox.getValue() + " ";
							}
						}
					}
					((Element) xmlNode).setTextContent(valueString.trim());
				} else {
					Map<String, List<ConfigurablePanelModel.RadioButtonHandler>> radioFields = configurablePanelModel.getRadioButtonGroupsAndFields();
					if (!radioFields.isEmpty()) {
						Iterator<Entry<String, List<ConfigurablePanelModel.RadioButtonHandler>>> it = radioFields.entrySet().iterator();
						Entry<String, List<ConfigurablePanelModel.RadioButtonHandler>> pairs;
						while (it.hasNext()) {
							pairs = it.next();
							List<ConfigurablePanelModel.RadioButtonHandler> radioButtons = pairs.getValue();
							if ((radioButtons != null) && (radioButtons.size() > 0)) {
								for (ConfigurablePanelModel.RadioButtonHandler radio : radioButtons) {
									// Each selected radio button overwrites the content, so with
									// several groups the last selected one encountered is kept.
									if (radio.isSelected()) {
										((Element) xmlNode).setTextContent(radio.getValue());
									}
								}
							}
						}
					}
				}
			}

		}
	}



	/**
	 * Get the extensions XML model.
	 * 
	 * @return Extensions XML model.
	 */
	public ExtensionsXMLModel getXmlModel() {
		return xmlModel;
	}



	/**
	 * Get the extensions UI component.
	 * 
	 * @return Extensions UI component.
	 */
	public JTree getTree() {
		return tree;
	}



	/**
	 * Get extensions XML model creator.
	 * 
	 * @return Extensions XSD model creator.
	 */
	public XSDStructureParser getExtensionsStructureParser() {
		return structureParser;
	}



	/**
	 * Get the extensions XSD resource.
	 * 
	 * @return Extensions XSD resource.
	 */
	public static URL getXsdResource() {
		// The schema is resolved relative to the parser class package, so it must be packaged
		// beside XSDStructureParser.
		return XSDStructureParser.class.getResource("CertificateExtensions.xsd");
	}
	
	
	/**
	 * Find the child of the parent node having the smallest position greater than the parameter position.
	 * 
	 * @param parentNode Parent tree node.
	 * @param treeNodePosition Position of the node to be inserted.
	 * @return Child before which the node should be inserted, or null if it should be the last one.
	 */
	private CustomTreeNode findChildAfterPosition(CustomTreeNode parentNode, int treeNodePosition) {
		CustomTreeNode result = null;
		int nextPosition = Integer.MAX_VALUE;
		if (parentNode != null) {
			int childCount = parentNode.getChildCount();
			for (int i = 0; i < childCount; i++) {
				int nodePosition = ((CustomTreeNode) parentNode.getChildAt(i)).getNodePosition();
				// A child qualifies only if its position is strictly greater than the new node's
				// position and smaller than any qualifying child found so far. For example, with
				// the new position 3 and children at positions 1, 5 and 4, the child at 4 is
				// returned. Equal positions never qualify, so a node with the same position as
				// existing ones goes after them.
				if ((treeNodePosition < nodePosition) && (nextPosition > nodePosition)) {
					result = (CustomTreeNode) parentNode.getChildAt(i);
					nextPosition = nodePosition;
				}
			}
		}
		return result;
	}
	
}
