package ro.soldetix.cm.certificates.extensions.util;

import org.apache.xerces.xs.XSElementDeclaration;
import org.apache.xerces.xs.XSParticle;
import org.apache.xerces.xs.XSTypeDefinition;

/**
 * A schema element declaration together with the number of times it may occur where it is used.
 * 
 */
public class SchemaElementWrapper {

	private XSElementDeclaration elementDeclaration;
	private int minOccurs;
	/**
	 * Meaningful only while unbounded is false.
	 */
	private int maxOccurs;
	private boolean unbounded;



	/**
	 * Constructor for an element occurring exactly once.
	 * 
	 * @param elementDeclaration Element declaration.
	 */
	public SchemaElementWrapper(XSElementDeclaration elementDeclaration) {
		this(elementDeclaration, 1, 1, false);
	}



	/**
	 * Constructor taking the occurrences from a particle.
	 * 
	 * @param elementDeclaration Element declaration.
	 * @param particle Particle giving the occurrences.
	 */
	public SchemaElementWrapper(XSElementDeclaration elementDeclaration, XSParticle particle) {
		// Only the occurrences are copied; the particle itself is not kept.
		this(elementDeclaration, particle.getMinOccurs(), particle.getMaxOccurs(), particle.getMaxOccursUnbounded());
	}



	/**
	 * Constructor.
	 * 
	 * @param elementDeclaration Element declaration.
	 * @param minOccurs Minimum occurrences.
	 * @param maxOccurs Maximum occurrences, if bounded.
	 * @param unbounded Whether the occurrences are unbounded.
	 */
	public SchemaElementWrapper(XSElementDeclaration elementDeclaration, int minOccurs, int maxOccurs, boolean unbounded) {
		this.elementDeclaration = elementDeclaration;
		this.minOccurs = minOccurs;
		this.maxOccurs = maxOccurs;
		this.unbounded = unbounded;
	}



	public XSElementDeclaration getElementDeclaration() {
		return elementDeclaration;
	}



	public XSTypeDefinition getTypeDefinition() {
		// Throws NullPointerException for a wrapper built with a null declaration.
		return elementDeclaration.getTypeDefinition();
	}



	public int getMinOccurs() {
		return minOccurs;
	}



	public int getMaxOccurs() {
		return maxOccurs;
	}



	public boolean isUnbounded() {
		return unbounded;
	}



	/**
	 * @return Whether the element may occur more than once.
	 */
	public boolean isRepeated() {
		// For example, min 0 and max 1 is not repeated. An unbounded element is repeated whatever
		// maxOccurs holds.
		return unbounded || (maxOccurs > 1);
	}
}
