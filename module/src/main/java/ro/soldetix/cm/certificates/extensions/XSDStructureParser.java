package ro.soldetix.cm.certificates.extensions;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.xerces.impl.xs.XSImplementationImpl;
import org.apache.xerces.xs.StringList;
import org.apache.xerces.xs.XSAnnotation;
import org.apache.xerces.xs.XSComplexTypeDefinition;
import org.apache.xerces.xs.XSConstants;
import org.apache.xerces.xs.XSElementDeclaration;
import org.apache.xerces.xs.XSImplementation;
import org.apache.xerces.xs.XSLoader;
import org.apache.xerces.xs.XSModel;
import org.apache.xerces.xs.XSModelGroup;
import org.apache.xerces.xs.XSNamedMap;
import org.apache.xerces.xs.XSObjectList;
import org.apache.xerces.xs.XSParticle;
import org.apache.xerces.xs.XSSimpleTypeDefinition;
import org.apache.xerces.xs.XSTerm;
import org.apache.xerces.xs.XSTypeDefinition;
import org.apache.xerces.xs.XSWildcard;

import ro.soldetix.cm.certificates.extensions.util.SchemaElementWrapper;

/**
 * Reads the structure of the extensions schema: the root element, the children each element may
 * have, and the annotations that tell the editor how to show them.
 * 
 */
public class XSDStructureParser {

	/**
	 * Set once by the constructor and never null after it returns, since a null model is turned
	 * into an IOException.
	 */
	private XSModel model;



	/**
	 * Constructor. Loads the schema.
	 * 
	 * @param xsdResource Schema location, e.g. <code>ExtensionCreatorHandler.getXsdResource()</code>.
	 * @throws IOException When the schema cannot be loaded.
	 */
	public XSDStructureParser(URL xsdResource) throws IOException {
		XSImplementation implementation = (XSImplementation) XSImplementationImpl.getDOMImplementation();
		// A null features string asks for a loader with no extra features.
		XSLoader loader = implementation.createXSLoader(null);
		// loadURI takes a string, so the URL goes in its external form. The loader can return null
		// instead of throwing, hence the check below.
		model = loader.loadURI(xsdResource.toExternalForm());
		if (model == null) {
			throw new IOException("Cannot load the schema " + xsdResource);
		}
	}



	/**
	 * Get the root element: the one global element of the schema.
	 * 
	 * @return Root element declaration.
	 */
	public XSElementDeclaration getRootElementDeclaration() {
		XSNamedMap elements = model.getComponents(XSConstants.ELEMENT_DECLARATION);
		// Takes the first global element declaration. If the schema has several, which one comes
		// first depends on the map's order. If it has none, item(0) gives null and getRootType
		// then throws NullPointerException.
		return (XSElementDeclaration) elements.item(0);
	}



	/**
	 * Get the type of the root element.
	 * 
	 * @return Root element type.
	 */
	public XSTypeDefinition getRootType() {
		return getRootElementDeclaration().getTypeDefinition();
	}



	/**
	 * Get the elements that the content of the type is made of, through nested sequences, choices
	 * and groups. The occurrences of each are those it has within the whole content: an element of
	 * a choice among several is optional, and an element inside a repeated group is repeated.
	 * 
	 * @param typeDefinition Type definition.
	 * @return Child elements, in schema order; empty for simple types.
	 */
	public static List<SchemaElementWrapper> getChildParticles(XSTypeDefinition typeDefinition) {
		List<SchemaElementWrapper> result = new ArrayList<SchemaElementWrapper>();
		if ((typeDefinition != null) && (typeDefinition.getTypeCategory() == XSTypeDefinition.COMPLEX_TYPE)) {
			XSParticle particle = ((XSComplexTypeDefinition) typeDefinition).getParticle();
			if (particle != null) {
				// Factors of 1 and 1 leave the top particle's own occurrences unchanged.
				addElementParticles(particle, 1, 1, false, result);
			}
		}
		return result;
	}



	/**
	 * Multiplies occurrences down the tree of particles. For example, a group with maxOccurs 3
	 * holding an element with maxOccurs 2 gives a maximum of 6. A group with minOccurs 0 makes
	 * every element inside it optional. Once any ancestor is unbounded, the flag stays set, and
	 * the maximum is only meaningful while it is false.
	 */
	private static void addElementParticles(XSParticle particle, int minOccurs, int maxOccurs, boolean unbounded, List<SchemaElementWrapper> result) {
		int particleMin = minOccurs * particle.getMinOccurs();
		int particleMax = maxOccurs * particle.getMaxOccurs();
		boolean particleUnbounded = unbounded || particle.getMaxOccursUnbounded();
		XSTerm term = particle.getTerm();
		// Wildcard terms match neither branch, so they never reach the result; allowsOpenContent
		// reports them instead.
		if (term instanceof XSElementDeclaration) {
			result.add(new SchemaElementWrapper((XSElementDeclaration) term, particleMin, particleMax, particleUnbounded));
		} else if (term instanceof XSModelGroup) {
			XSModelGroup group = (XSModelGroup) term;
			XSObjectList particles = group.getParticles();
			// in a choice among several, each alternative may be left out
			boolean choice = (group.getCompositor() == XSModelGroup.COMPOSITOR_CHOICE) && (particles.getLength() > 1);
			for (int i = 0; i < particles.getLength(); i++) {
				// Inside a choice, each alternative's own minOccurs is multiplied by 0. For
				// example, a choice of a or b, each with minOccurs 1, yields minimum 0 for both.
				addElementParticles((XSParticle) particles.item(i), choice ? 0 : particleMin, particleMax, particleUnbounded, result);
			}
		}
	}



	/**
	 * Check whether elements of the type can have child elements.
	 * 
	 * @param typeDefinition Type definition.
	 * @return Whether the type has element-only or mixed content.
	 */
	public static boolean canHaveChildren(XSTypeDefinition typeDefinition) {
		if ((typeDefinition != null) && (typeDefinition.getTypeCategory() == XSTypeDefinition.COMPLEX_TYPE)) {
			short contentType = ((XSComplexTypeDefinition) typeDefinition).getContentType();
			// Empty and simple content both answer false.
			return (contentType == XSComplexTypeDefinition.CONTENTTYPE_ELEMENT) || (contentType == XSComplexTypeDefinition.CONTENTTYPE_MIXED);
		}
		return false;
	}



	/**
	 * Check whether the element is a list: its content is one choice, or one repeated element or
	 * group (SEQUENCE OF). Once a list has a child, only more children of the same kind fit.
	 * 
	 * @param elementDeclaration Element declaration.
	 * @return Whether the element is a list.
	 */
	public static boolean isListElement(XSElementDeclaration elementDeclaration) {
		XSParticle particle = getContentParticle(elementDeclaration);
		return (particle != null) && isListParticle(particle);
	}



	private static boolean isListParticle(XSParticle particle) {
		// Repetition anywhere along a chain of single particles makes a list. For example, a
		// sequence holding one unbounded element is a list.
		if (particle.getMaxOccursUnbounded() || (particle.getMaxOccurs() > 1)) {
			return true;
		}
		if (particle.getTerm() instanceof XSModelGroup) {
			XSModelGroup group = (XSModelGroup) particle.getTerm();
			// Any choice counts, even one with a single alternative.
			if (group.getCompositor() == XSModelGroup.COMPOSITOR_CHOICE) {
				return true;
			}
			// a sequence of one particle is a list when that particle is
			if (group.getParticles().getLength() == 1) {
				return isListParticle((XSParticle) group.getParticles().item(0));
			}
		}
		return false;
	}



	/**
	 * Check whether the element is made of distinct children, each with its own occurrences
	 * (SEQUENCE).
	 * 
	 * @param elementDeclaration Element declaration.
	 * @return Whether the content of the element is a sequence or an all group.
	 */
	public static boolean isSimpleElement(XSElementDeclaration elementDeclaration) {
		// Only the top compositor is checked. A repeated sequence therefore counts as both a list
		// and a simple element.
		XSParticle particle = getContentParticle(elementDeclaration);
		if ((particle != null) && (particle.getTerm() instanceof XSModelGroup)) {
			short compositor = ((XSModelGroup) particle.getTerm()).getCompositor();
			return (compositor == XSModelGroup.COMPOSITOR_SEQUENCE) || (compositor == XSModelGroup.COMPOSITOR_ALL);
		}
		return false;
	}



	private static XSParticle getContentParticle(XSElementDeclaration elementDeclaration) {
		if ((elementDeclaration != null) && (elementDeclaration.getTypeDefinition().getTypeCategory() == XSTypeDefinition.COMPLEX_TYPE)) {
			return ((XSComplexTypeDefinition) elementDeclaration.getTypeDefinition()).getParticle();
		}
		return null;
	}



	/**
	 * Check whether the content of the type holds a wildcard (xs:any).
	 * 
	 * @param typeDefinition Type definition.
	 * @return Whether any element may appear in the content.
	 */
	public static boolean allowsOpenContent(XSTypeDefinition typeDefinition) {
		if ((typeDefinition != null) && (typeDefinition.getTypeCategory() == XSTypeDefinition.COMPLEX_TYPE)) {
			XSParticle particle = ((XSComplexTypeDefinition) typeDefinition).getParticle();
			return (particle != null) && hasWildcard(particle);
		}
		return false;
	}



	/**
	 * Searches nested groups depth first. The types of child elements are not entered, so a
	 * wildcard inside a child's own type does not count here.
	 */
	private static boolean hasWildcard(XSParticle particle) {
		XSTerm term = particle.getTerm();
		if (term instanceof XSWildcard) {
			return true;
		}
		if (term instanceof XSModelGroup) {
			XSObjectList particles = ((XSModelGroup) term).getParticles();
			for (int i = 0; i < particles.getLength(); i++) {
				if (hasWildcard((XSParticle) particles.item(i))) {
					return true;
				}
			}
		}
		return false;
	}



	/**
	 * Get the enumeration values of a type. For a list type they are those of its item type; for a
	 * complex type with simple content, those of its simple type.
	 * 
	 * @param typeDefinition Type definition.
	 * @return Enumeration values, in schema order; empty if there are none.
	 */
	public static List<String> getEnumValues(XSTypeDefinition typeDefinition) {
		List<String> result = new ArrayList<String>();
		XSSimpleTypeDefinition simpleType = null;
		if (typeDefinition instanceof XSSimpleTypeDefinition) {
			simpleType = (XSSimpleTypeDefinition) typeDefinition;
		} else if (typeDefinition instanceof XSComplexTypeDefinition) {
			// Gives null for element-only or empty content, which leads to an empty result.
			simpleType = ((XSComplexTypeDefinition) typeDefinition).getSimpleType();
		}
		if ((simpleType != null) && (simpleType.getVariety() == XSSimpleTypeDefinition.VARIETY_LIST)) {
			// For a list type, the values come from its item type. For example, a list of
			// enumerated tokens yields those tokens.
			simpleType = simpleType.getItemType();
		}
		if (simpleType != null) {
			// The values are the lexical forms as written in the schema.
			StringList values = simpleType.getLexicalEnumeration();
			for (int i = 0; i < values.getLength(); i++) {
				result.add(values.item(i));
			}
		}
		return result;
	}



	/**
	 * Get the annotation of the element.
	 * 
	 * @param wrapper Schema element.
	 * @return Annotation as an XML string, or null if the element has none.
	 */
	public static String getAppInfo(SchemaElementWrapper wrapper) {
		if ((wrapper != null) && (wrapper.getElementDeclaration() != null)) {
			// Reads the element declaration's own annotation, not that of its type.
			return getAnnotationString(wrapper.getElementDeclaration().getAnnotations());
		}
		return null;
	}



	/**
	 * Get the annotation of the type.
	 * 
	 * @param typeDefinition Type definition.
	 * @return Annotation as an XML string, or null if the type has none.
	 */
	public static String getAppInfo(XSTypeDefinition typeDefinition) {
		if (typeDefinition instanceof XSSimpleTypeDefinition) {
			return getAnnotationString(((XSSimpleTypeDefinition) typeDefinition).getAnnotations());
		} else if (typeDefinition instanceof XSComplexTypeDefinition) {
			return getAnnotationString(((XSComplexTypeDefinition) typeDefinition).getAnnotations());
		}
		return null;
	}



	private static String getAnnotationString(XSObjectList annotations) {
		if ((annotations != null) && (annotations.getLength() > 0)) {
			// Only the first annotation is returned; any further ones are ignored.
			return ((XSAnnotation) annotations.item(0)).getAnnotationString();
		}
		return null;
	}
}
