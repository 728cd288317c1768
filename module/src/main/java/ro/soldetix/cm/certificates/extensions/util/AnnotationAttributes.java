package ro.soldetix.cm.certificates.extensions.util;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Reads the attributes that the extensions schema puts on its annotations.
 * 
 */
public final class AnnotationAttributes {

	private AnnotationAttributes() {
	}



	/**
	 * Get an attribute of the annotation element or of any element inside it (such as xs:appinfo).
	 * 
	 * @param annotation Annotation as an XML string.
	 * @param localName Attribute name.
	 * @param namespaceURI Attribute namespace.
	 * @return Value of the first such attribute, or null if there is none or no annotation.
	 */
	public static String getAttribute(String annotation, String localName, String namespaceURI) {
		String result = null;
		if (annotation != null) {
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// Namespace awareness is needed for hasAttributeNS and getAttributeNS to match by
				// namespace and local name.
				factory.setNamespaceAware(true);
				Element root = factory.newDocumentBuilder().parse(new InputSource(new StringReader(annotation))).getDocumentElement();
				// A malformed annotation falls into the catches below and yields null, the same as
				// a missing attribute.
				result = findAttribute(root, localName, namespaceURI);
			} catch (ParserConfigurationException e) {
			} catch (SAXException e) {
			} catch (IOException e) {
			}
		}
		return result;
	}



	/**
	 * Checks the element's own attribute before its children. Children are searched depth first in
	 * document order, and the first match wins.
	 */
	private static String findAttribute(Element element, String localName, String namespaceURI) {
		if (element.hasAttributeNS(namespaceURI, localName)) {
			return element.getAttributeNS(namespaceURI, localName);
		}
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				String value = findAttribute((Element) child, localName, namespaceURI);
				if (value != null) {
					return value;
				}
			}
		}
		return null;
	}
}
