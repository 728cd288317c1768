package ro.soldetix.cm.certificates.extensions;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * XML document of the extensions being edited. Its elements have no namespace, like the elements
 * of CertificateExtensions.xsd, which has no target namespace.
 * 
 */
public class ExtensionsXMLModel {

	/** Name of the root element declared in CertificateExtensions.xsd. */
	private static final String ROOT_ELEMENT_NAME = "Extensions";

	/**
	 * Null until reset is called. Every method except reset dereferences it.
	 */
	private Document document;



	/**
	 * Constructor. The document is made by {@link #reset()}.
	 */
	public ExtensionsXMLModel() {
	}



	/**
	 * Start a new document holding only the root element.
	 * 
	 * @throws ParserConfigurationException
	 */
	public void reset() throws ParserConfigurationException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Passing a null namespace to createElementNS gives elements a local name and no
		// namespace. This matches a schema with no target namespace.
		factory.setNamespaceAware(true);
		document = factory.newDocumentBuilder().newDocument();
		document.appendChild(document.createElementNS(null, ROOT_ELEMENT_NAME));
	}



	public Document getDocument() {
		return document;
	}



	public Node getRootNode() {
		return document.getDocumentElement();
	}



	/**
	 * Create an element of the document, not yet inserted.
	 * 
	 * @param localName Element name.
	 * @param text Text content, or null for none.
	 * @return New element.
	 */
	public Node createNode(String localName, String text) {
		Element element = document.createElementNS(null, localName);
		if (text != null) {
			element.setTextContent(text);
		}
		return element;
	}



	public void appendChild(Node parent, Node child) {
		parent.appendChild(child);
	}



	public void insertBefore(Node parent, Node newNode, Node refNode) {
		parent.insertBefore(newNode, refNode);
	}



	public void removeNode(Node node) {
		// The node must have a parent. On a detached node getParentNode is null and this throws.
		node.getParentNode().removeChild(node);
	}



	public void removeChildNodes(Node node) {
		// Removing the first child until none is left avoids walking a live child list that
		// shrinks while it is read. Text and comment children are removed too.
		while (node.getFirstChild() != null) {
			node.removeChild(node.getFirstChild());
		}
	}



	public void setAttribute(Element element, String name, String value) {
		// A null namespace makes this a plain unprefixed attribute, the kind getAttribute finds by
		// name.
		element.setAttributeNS(null, name, value);
	}



	/**
	 * @return Attribute value, or an empty string when the element has no such attribute.
	 */
	public String getAttribute(Element element, String name) {
		return element.getAttribute(name);
	}
}
