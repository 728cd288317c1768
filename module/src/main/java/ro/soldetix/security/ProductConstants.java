package ro.soldetix.security;

import java.util.ResourceBundle;

/**
 * The bundle loads during class initialization, so a missing bundle fails that initialization.
 */
public class ProductConstants {

	/**
     * Bundle that holds all the internationalized resources of the package
     */
	public static final ResourceBundle bundle = ResourceBundle.getBundle(ProductConstants.class.getPackage().getName() + "/cm_resources");
}
