package ro.soldetix.jarsign;

import java.io.UnsupportedEncodingException;
import java.util.LinkedHashMap;
import java.util.Map;

import ro.soldetix.signing.error.InvalidEntryException;
import ro.soldetix.signing.error.SignatureFileException;

/**
* This class stores informations about an entry in the JAR.
*/
public class SignatureFileSection
{

    /**
     * Name reserved header. It holds the entry name of the section.
     */
    public static final String NAME_HEADER = "Name";

    /**
     * Reserved header for the SHA-1 digest of the entry.
     */
    public static final String SHA1_DIGEST_HEADER = "SHA1-Digest";

    /**
     * Reserved header for the MD5 digest of the entry.
     */
    public static final String MD5_DIGEST_HEADER = "MD5-Digest";

    /**
     * Same name-value separator as the main header in SignatureFile, so both parts of the file
     * share one line format.
     */
    private static final String SEPARATOR = ": ";
    /**
     * Lines are wrapped at 72, the manifest line limit that is also used for the main attributes.
     */
    private static final int MAX_LINE_LENGTH = 72;

    // The name of the entry.
    private String entryName = null;

    //all the attributes of the section
    private Map<String, String> attributes = null;

    
    /**
     * Creates a new <CODE>SignatureFileSection</CODE> instance that will contain the entry name
     * <CODE>entryName</CODE>.
     * @param entryName value of the {@link #NAME_HEADER Name} attribute
     * of the entry in the signature file.
     * @throws InvalidEntryException if <code>entryName</code> is <code>null</code>, empty or invalid.
     */
    public SignatureFileSection(String entryName) throws InvalidEntryException
    {
        // Null and empty names are rejected before validation, so an instance always has a
        // non-empty entry name.
        if ((entryName == null) || (entryName.length() == 0))
            throw new InvalidEntryException("entryName parameter must not be null or empty.");
        
        try
        {
            // The name is checked with the value rules, not the name rules, because it is written
            // as the value of the Name header.
            ManifestValidator.validateAttributeValue(entryName);
        }
        catch(SignatureFileException sfe)
        {
            throw new InvalidEntryException("entryName parameter value is invalid. " +
                                            "Details: " + sfe.getMessage(), sfe.getCause());
        }

        // The name is fixed for the life of the object, and SignatureFile uses it as the map key
        // for this section.
        this.entryName = entryName;
        this.attributes = new LinkedHashMap<String, String>();
    }

    
    /**
     * Adds an attribute in the current section after validating its name and value.
     * 
     * @throws SignatureFileException if the name or the value of the attribute is invalid.
     */
    public void addAttribute(String attributeName, String attributeValue)
        throws SignatureFileException
    {
        ManifestValidator.validateAttributeName(attributeName);
        ManifestValidator.validateAttributeValue(attributeValue);
        
        // Validation comes first. A second attribute with the same name replaces the value and
        // keeps the original position.
        attributes.put(attributeName, attributeValue);
    }

    /**
     * Returns the entry name.
     */
    public String getEntryName()
    {
        return entryName;
    }

    
    /**
     * Returns a correctly formatted attribute <CODE>attributeName</CODE> of the current
     * section. The returned <CODE>String</CODE> will be of the following format: <P>
     * <CODE>attributeName</CODE><CODE>": "</CODE><CODE>attributeValue</CODE>. <br>
     * The method returns <code>null</code> if the entry does not contain this attribute.
     * @param attributeName the name of the attribute
     * @return a formatted <CODE>String</CODE> 
     * @throws SignatureFileException if <code>attributeName</code> is <code>null</code> or empty,
     * or if the attribute could not be formatted.
     */
    public String getFormattedAttribute(String attributeName)
        throws SignatureFileException
    {
        if ((attributeName == null) || (attributeName.length() == 0))
            throw new SignatureFileException("name must not be null or empty.");

        String result = null;
        // An absent attribute gives null instead of an exception. Only a null or empty name is an
        // error.
        String attribute = attributes.get(attributeName);
        if(attribute != null)
        {
            try
            {
                result = LineWrapper.wrap(attributeName + SEPARATOR + attribute, 
                                          MAX_LINE_LENGTH);
                if (result == null)
                    throw new SignatureFileException("The attribute \"" + attributeName + 
                                                     "\" could not be formatted!");
            }
            catch(UnsupportedEncodingException ueex)
            {
                throw new SignatureFileException("Could not decode attribute. Details: " + 
                                                 ueex.getMessage(), ueex.getCause());
            }
        }

        return result;
    }

    
    /**
     * Returns this entry of the manifest file in formatted form. The method always finishes
     * with an empty line.
     * @throws SignatureFileException 
     */
    public String formatSection()
        throws SignatureFileException
    {
        String attributeStr;
        // Append all attributes
        String result = null;
        try
        {
            // The Name line always comes first, followed by the attributes in insertion order. For
            // example, "Name: a/B.class" is followed by a SHA1-Digest line.
            result = LineWrapper.wrap(NAME_HEADER + SEPARATOR + entryName, 
                                      MAX_LINE_LENGTH);

            for(Map.Entry<String, String> attribute: attributes.entrySet())
            {
                attributeStr = LineWrapper.wrap((attribute.getKey() + SEPARATOR + 
                                                attribute.getValue()), MAX_LINE_LENGTH);
                result += attributeStr;
            }
        }
        catch(UnsupportedEncodingException ueex)
        {
            throw new SignatureFileException("Could not decode attribute. Details: " + 
                                             ueex.getMessage(), ueex.getCause());
        }
        
        // Add an empty line
        result += "\r\n";
        
        return result;
    }
    
    public static void main(String[] args) {
    	
    }
}
