/*
 * Turns X.500 distinguished names into maps from attribute short names to ordered value lists, and
 * there are two paths to get there. The deprecated text path runs parseEntries, which uses
 * splitEntries (with findDelimiter, countQuotes and isEscaped) to cut the string into entries,
 * then uses trimBeforeSeparator and unescape on each entry. The certificate path runs
 * issuerComponents or subjectComponents into toComponentMap, which names each attribute through
 * ATTRIBUTE_NAMES. The only shared state is immutable constants. Results are LinkedHashMaps, so
 * key order follows the requested component list in the text path and the first appearance of each
 * attribute in the certificate path.
 */
package ro.soldetix.certs;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;

import ro.soldetix.security.cert.error.MissingParameterException;

public class DistinguishedNames {

    public static final String BUSINESS_CATEGORY_KEY = "BusinessCategory";
    public static final String C_KEY = "C";
    public static final String CN_KEY = "CN";
    public static final String COUNTRY_OF_CITIZENSHIP_KEY = "CountryOfCitizenship";
    public static final String COUNTRY_OF_RESIDENCE_KEY = "CountryOfResidence";
    public static final String DATE_OF_BIRTH_KEY = "DateOfBirth";
    public static final String DC_KEY = "DC";
    public static final String DMD_NAME_KEY = "DmdName";
    public static final String DN_QUALIFIER_KEY = "DnQualifier";
    /**
     * Both email constants hold the same text, so values under either email OID end up under a
     * single "EMAILADDRESS" key in toComponentMap.
     */
    public static final String EMAIL_ADDRESS_KEY = "EMAILADDRESS";
    public static final String EMAIL_ADDRESS_ALT_KEY = "EMAILADDRESS";
    public static final String GENDER_KEY = "GENDER";
    public static final String GENERATION_KEY = "GENERATION";
    public static final String GIVEN_NAME_KEY = "GIVENNAME";
    public static final String INITIALS_KEY = "INITIALS";
    public static final String L = "L";
    public static final String NAME = "NAME";
    public static final String NAME_AT_BIRTH_KEY = "NameAtBirth";
    public static final String ORGANIZATION_KEY = "O";
    public static final String ORGANIZATIONAL_UNIT_KEY = "OU";
    public static final String PLACE_OF_BIRTH_KEY = "PlaceOfBirth";
    public static final String POSTAL_ADDRESS_KEY = "PostalAddress";
    public static final String POSTAL_CODE_KEY = "PostalCode";
    public static final String PSEUDONYM_KEY = "Pseudonym";
    public static final String SERIAL_NUMBER_KEY = "SERIALNUMBER";
    public static final String SURNAME_ABBREVIATION_KEY = "SN";
    public static final String STATE_KEY = "ST";
    public static final String STREET_KEY = "STREET";
    public static final String SURNAME_KEY = "SURNAME";
    public static final String TITLE_KEY = "T";
    public static final String TELEPHONE_NUMBER_KEY = "TelephoneNumber";
    public static final String USER_ID_KEY = "UID";
    public static final String UNIQUE_IDENTIFIER_KEY = "UniqueIdentifier";
    public static final String UNSTRUCTURED_ADDRESS_KEY = "UnstructuredAddress";
    public static final String UNSTRUCTURED_NAME_KEY = "UnstructuredName";

    /**
     * Chooses whether findDelimiter returns the nearest or the farthest delimiter position;
     * splitEntries only ever asks for MIN_INDEX.
     */
    @Deprecated
    private static enum IndexMode {
        MIN_INDEX,
        MAX_INDEX;
    }

    /**
     * The keys parseComponentsLenient looks for, and also the order in which they appear in its
     * result map.
     */
    @Deprecated
    private static final String[] RDN_COMPONENTS = new String[] {"CN", "OU", "O", "L", "ST", "C"};

    /**
     * Any of these splits entries unless it sits inside quotes or is escaped, so the parts of a
     * "+"-joined multi-valued RDN come out as separate entries.
     */
    @Deprecated
    private static final String[] DELIMITERS = new String[] {",", ";", "+"};

    /**
     * Keyed by OID through a HashMap, so where two BCStyle constants denote the same OID, the
     * later put replaces the earlier name.
     */
    private static final Map<ASN1ObjectIdentifier, String> ATTRIBUTE_NAMES
            = Collections.unmodifiableMap(new HashMap<ASN1ObjectIdentifier, String>() {
        {
            put(BCStyle.BUSINESS_CATEGORY, BUSINESS_CATEGORY_KEY);
            put(BCStyle.C, C_KEY);
            put(BCStyle.CN, CN_KEY);
            put(BCStyle.COUNTRY_OF_CITIZENSHIP, COUNTRY_OF_CITIZENSHIP_KEY);
            put(BCStyle.COUNTRY_OF_RESIDENCE, COUNTRY_OF_RESIDENCE_KEY);
            put(BCStyle.DATE_OF_BIRTH, DATE_OF_BIRTH_KEY);
            put(BCStyle.DC, DC_KEY);
            put(BCStyle.DMD_NAME, DMD_NAME_KEY);
            put(BCStyle.DN_QUALIFIER, DN_QUALIFIER_KEY);
            put(BCStyle.E, EMAIL_ADDRESS_KEY);
            put(BCStyle.EmailAddress, EMAIL_ADDRESS_ALT_KEY);
            put(BCStyle.GENDER, GENDER_KEY);
            put(BCStyle.GENERATION, GENERATION_KEY);
            put(BCStyle.GIVENNAME, GIVEN_NAME_KEY);
            put(BCStyle.INITIALS, INITIALS_KEY);
            put(BCStyle.L, L);
            put(BCStyle.NAME, NAME);
            put(BCStyle.NAME_AT_BIRTH, NAME_AT_BIRTH_KEY);
            put(BCStyle.O, ORGANIZATION_KEY);
            put(BCStyle.OU, ORGANIZATIONAL_UNIT_KEY);
            put(BCStyle.PLACE_OF_BIRTH, PLACE_OF_BIRTH_KEY);
            put(BCStyle.POSTAL_ADDRESS, POSTAL_ADDRESS_KEY);
            put(BCStyle.POSTAL_CODE, POSTAL_CODE_KEY);
            put(BCStyle.PSEUDONYM, PSEUDONYM_KEY);
            put(BCStyle.SERIALNUMBER, SERIAL_NUMBER_KEY);
            put(BCStyle.SN, SURNAME_ABBREVIATION_KEY);
            put(BCStyle.ST, STATE_KEY);
            put(BCStyle.STREET, STREET_KEY);
            put(BCStyle.SURNAME, SURNAME_KEY);
            put(BCStyle.T, TITLE_KEY);
            put(BCStyle.TELEPHONE_NUMBER, TELEPHONE_NUMBER_KEY);
            put(BCStyle.UID, USER_ID_KEY);
            put(BCStyle.UNIQUE_IDENTIFIER, UNIQUE_IDENTIFIER_KEY);
            put(BCStyle.UnstructuredAddress, UNSTRUCTURED_ADDRESS_KEY);
            put(BCStyle.UnstructuredName, UNSTRUCTURED_NAME_KEY);
        }
    });

    /**
     * Both constant arrays are non-empty, so neither check in parseEntries that throws can fail. A
     * null or empty name simply yields an empty map.
     */
    @Deprecated
    public static Map<String, List<String>> parseComponentsLenient(String providedDistinguishedName) {
        Map<String, List<String>> componentsMap;
        try {
            componentsMap = DistinguishedNames.parseEntries(providedDistinguishedName, RDN_COMPONENTS, DELIMITERS);
        } catch (MissingParameterException e) {
            // Should never happen
            componentsMap = new LinkedHashMap<String, List<String>>();
        }
        return componentsMap;
    }

    /**
     * For each requested component, every split entry is scanned, and matching non-blank values
     * are collected in string order. A key is added only when at least one value survives, and a
     * repeated component replaces its earlier list. For example, "CN=Ion, OU=a, OU=b" gives
     * {CN=[Ion], OU=[a, b]}.
     */
    @Deprecated
    public static Map<String, List<String>> parseEntries(String providedEntities, String[] providedComponents, String[] providedDelimiterEntities) throws MissingParameterException {
        Map<String, List<String>> entitiesMap = new LinkedHashMap<String, List<String>>();
        // The two array checks come before the input check, so a missing delimiter list throws
        // even when the name itself is empty.
        if (providedComponents == null || providedComponents.length == 0) {
            throw new MissingParameterException("providedComponents parameter is required.");
        } else if (providedDelimiterEntities == null || providedDelimiterEntities.length == 0) {
            throw new MissingParameterException("providedDelimiterEntities parameter is required.");
        } else if (providedEntities == null || providedEntities.length() == 0) {
            return entitiesMap;
        } else {
            List<String> partitions = DistinguishedNames.splitEntries(providedEntities, providedDelimiterEntities);
            int size = partitions.size();
            for (int i = 0; i < providedComponents.length; i++) {
                String key = providedComponents[i].trim();
                List<String> values = new ArrayList<String>();
                for (int j = 0; j < size; j++) {
                    // Removes spaces before the first "=" so that "OU =x" still matches the "OU="
                    // prefix test below.
                    String tmpStr = trimBeforeSeparator(partitions.get(j), "=");
                    // The key must open the entry, ignoring case, and be followed by "=", spaces
                    // between them aside; an entry that ends in "=" has no value and is skipped.
                    if (tmpStr.toUpperCase().startsWith(key.toUpperCase() + "=") && !tmpStr.endsWith("=")) {
                        // Only the first "=" separates key from value. Any later "=" characters
                        // stay in the value.
                        String value = tmpStr.substring(tmpStr.indexOf("=") + 1);
                        // Surrounding quotes are removed before unescape runs, so escapes inside a
                        // quoted value are still resolved.
                        if (value.startsWith("\"") && value.endsWith("\"")) {
                            value = value.substring(1, value.length() - 1);
                        }
                        value = unescape(value);
                        // Checked after unescaping, so a value made only of spaces, or one that
                        // unescapes to nothing, is dropped.
                        if (value.trim().length() > 0) {
                            values.add(value);
                        }
                    }
                }
                if (values.size() > 0) {
                    entitiesMap.put(key, values);
                }
            }
            return entitiesMap;
        }
    }

    /**
     * Walks the delimiters left to right. A delimiter splits only when the quote count since the
     * last split is not exactly 1 and the delimiter is not escaped. Otherwise startIndex stays put
     * and the search moves on one character. For example, in O="a,b",C=RO the comma at 4 sees one
     * quote and is skipped, the comma at 7 sees two and splits, and the result is ["O=\"a,b\"",
     * "C=RO"].
     */
    @Deprecated
    private static List<String> splitEntries(String providedEntities, String[] providedDelimiterEntities) {
        List<String> entities = new ArrayList<String>();
        if (providedEntities == null || providedEntities.length() == 0) {
            return entities;
        } else {
            // The substring covers the whole input, from 0 to its full length.
            String dataCopy = providedEntities.substring(0, providedEntities.length() - 1 + 1);
            int startIndex = 0;
            int i = DistinguishedNames.findDelimiter(dataCopy, 0, providedDelimiterEntities, IndexMode.MIN_INDEX);
            while (i >= 0) {
                int nrQuotes = DistinguishedNames.countQuotes(dataCopy, startIndex, i);
                // countQuotes returns -1 for an out-of-range span, and that counts as "not 1", so
                // it does not block a split.
                if (i >= 0 && nrQuotes != 1 && !DistinguishedNames.isEscaped(i, dataCopy, startIndex)) {
                    entities.add(dataCopy.substring(startIndex, i).trim());
                    startIndex = i + 1;
                }
                i = DistinguishedNames.findDelimiter(dataCopy, i + 1, providedDelimiterEntities, IndexMode.MIN_INDEX);
            }
            // findDelimiter returns either -1 or a valid index, so the loop always exits on -1 and
            // the tail after the last split is always added. A trailing comma therefore adds an
            // empty entry, which later matches no key.
            if (i == -1) {
                entities.add(dataCopy.substring(startIndex, dataCopy.length()).trim());
            }
            return entities;
        }
    }

    /**
     * Searches every delimiter with indexOf from startIndex and keeps the smallest and largest
     * hits. For example, on "a;b,c" from 0, ";" is at 1, "," at 3 and "+" is absent, so MIN_INDEX
     * gives 1 and MAX_INDEX gives 3. It returns -1 when nothing is found or when startIndex is at
     * or past the end.
     */
    @Deprecated
    private static int findDelimiter(String providedData, int startIndex, String[] providedDelimiters, IndexMode providedIndexMode) {
        if (providedData == null || providedData.length() == 0 || providedDelimiters == null || providedDelimiters.length == 0 || startIndex >= providedData.length()) {
            return -1;
        }
        int minIndex = providedData.length();
        int maxIndex = -1;
        boolean delimiterFound = false;
        for (int i = 0; i < providedDelimiters.length; i++) {
            int index = providedData.indexOf(providedDelimiters[i], startIndex);
            if (index != -1) {
                delimiterFound = true;
                if (index < minIndex) {
                    minIndex = index;
                }
                if (index > maxIndex) {
                    maxIndex = index;
                }
            }
        }
        if (!delimiterFound) {
            return -1;
        } else {
            int returnIndex = minIndex;
            switch (providedIndexMode) {
                case MIN_INDEX:
                    returnIndex = minIndex;
                    break;
                case MAX_INDEX:
                    returnIndex = maxIndex;
                    break;
                default:
                    returnIndex = -1;
                    break;
            }
            return returnIndex;
        }
    }

    /**
     * Counts double quotes in the half-open range [startIndex, endIndex). A quote counts when it
     * is first in the range, when no backslash precedes it, or when two backslashes precede it.
     * The i == 0 case is tested first so that charArray[i - 1] is never read before the range.
     */
    @Deprecated
    private static int countQuotes(String providedData, int startIndex, int endIndex) {
        if (endIndex < startIndex || endIndex >= providedData.length()) {
            return -1;
        } else {
            char[] charArray = providedData.substring(startIndex, endIndex).toCharArray();
            int nrQuotes = 0;
            for (int i = 0; i < charArray.length; i++) {
                if ((charArray[i] == '"' && i == 0) || (charArray[i] == '"' && charArray[i - 1] != '\\') || (charArray[i] == '"' && i >= 2 && charArray[i - 1] == '\\' && charArray[i - 2] == '\\')) {
                    nrQuotes++;
                }
            }
            return nrQuotes;
        }
    }

    /**
     * Works on absolute positions in the whole string. A single backslash just before the
     * delimiter marks it as escaped. When two backslashes precede it, the method counts every
     * backslash from startIndex up to the delimiter, and an odd total means escaped. For example,
     * "x\\," has two, so the comma splits.
     */
    @Deprecated
    private static boolean isEscaped(int delimiterIndex, String dataString, int startIndex) {
        char[] charArray = dataString.toCharArray();
        int i = delimiterIndex;
        boolean escaped = false;
        if (i == 1 && charArray[i - 1] == '\\') {
            escaped = true;
        } else if (i > 1 && charArray[i - 1] == '\\' && charArray[i - 2] != '\\') {
            escaped = true;
        } else if (i > 1 && charArray[i - 1] == '\\' && charArray[i - 2] == '\\') {
            int contiguousBackslashesNo = 0;
            for (int j = i - 1; j >= startIndex; j--) {
                if (charArray[j] == '\\') {
                    contiguousBackslashesNo++;
                }
            }
            escaped = contiguousBackslashesNo % 2 != 0;
        }
        return escaped;
    }

    /**
     * Each backslash is dropped unless the next character is also a backslash, and the last
     * character is always kept as it is. For example, a\,b becomes a,b, and a\\b becomes a\b.
     */
    @Deprecated
    private static String unescape(String dataToUnescape) {
        if (dataToUnescape == null) {
            return null;
        }
        char[] charArray = dataToUnescape.toCharArray();
        StringBuilder buffer = new StringBuilder();
        for (int i = 0; i < charArray.length - 1; i++) {
            if (charArray[i] != '\\' || charArray[i + 1] == '\\') {
                buffer.append(charArray[i]);
            }
        }
        if (charArray.length > 0) {
            buffer.append(charArray[charArray.length - 1]);
        }
        return buffer.toString();
    }

    /**
     * Leaves the string unchanged when the separator is missing or comes first, because then there
     * is no key to trim.
     */
    @Deprecated
    private static String trimBeforeSeparator(String sourceString, String separator) {
        int leftPos = sourceString.indexOf(separator);
        if (leftPos == -1 || leftPos == 0) {
            return sourceString;
        }
        int rightPos = leftPos;
        // Walks left over spaces just before the separator so "CN  =x" becomes "CN=x" for the key
        // match above.
        while (sourceString.charAt(--rightPos) == ' ' && rightPos > -1) {
        }
        // Joins the key, up to its last non-space character, with the separator and everything
        // after it. For example, "CN  =x" has leftPos 4, rightPos stops at 1, and the result is
        // "CN=x".
        return sourceString.substring(0, rightPos + 1) + sourceString.substring(leftPos);
    }

    /**
     * Gets a map with the elements of the issuer of the given certificate.
     * @param providedCertificate The certificate for which the issuer map will
     * be retrieved.
     * @return the map with the elements of the issuer.
     * @throws CertificateEncodingException if the fields of the given
     * certificate(mainly, the ones used to obtain the issuer field) cannot be
     * properly encoded.
     */
    public static Map<String, List<String>> issuerComponents(final X509Certificate providedCertificate)
            throws CertificateEncodingException {
        Map<String, List<String>> values;
        if (providedCertificate != null) {
            // The holder re-reads the certificate's encoded form to give the issuer as an
            // X500Name. If encoding fails, the failure surfaces as the declared
            // CertificateEncodingException.
            values = toComponentMap(new JcaX509CertificateHolder(providedCertificate).getIssuer());
        } else {
            values = new LinkedHashMap<String, List<String>>();
        }
        return values;
    }

    /**
     * Gets a map with the elements of the subject of the given certificate.
     * @param providedCertificate The certificate for which the subject map will
     * be retrieved.
     * @return the map with the elements of the subject.
     * @throws CertificateEncodingException if the fields of the given
     * certificate(mainly, the ones used to obtain the subject field) cannot be
     * properly encoded.
     */
    public static Map<String, List<String>> subjectComponents(final X509Certificate providedCertificate)
            throws CertificateEncodingException {
        Map<String, List<String>> values;
        if (providedCertificate != null) {
            // Same route as issuerComponents, but reads the subject name. A null certificate gives
            // an empty, modifiable map.
            values = toComponentMap(new JcaX509CertificateHolder(providedCertificate).getSubject());
        } else {
            values = new LinkedHashMap<String, List<String>>();
        }
        return values;
    }

    /**
     * Visits RDNs in their encoded order, and within a multi-valued RDN visits each type-and-value
     * pair in turn. So a subject CN=A,OU=x,OU=y maps to {CN=[A], OU=[x, y]}. A null name, or a
     * name with no RDNs, yields an empty map.
     */
    public static Map<String, List<String>> toComponentMap(final X500Name name) {
        Map<String, List<String>> values = new LinkedHashMap<String, List<String>>();
        if (name != null) {
            RDN[] rdns = name.getRDNs();
            if (rdns != null) {
                for (RDN rdn : rdns) {
                    AttributeTypeAndValue[] tvs = rdn.getTypesAndValues();
                    if (tvs != null) {
                        for (AttributeTypeAndValue tv : tvs) {
                            ASN1ObjectIdentifier familyRdn = tv.getType();
                            String familyName = ATTRIBUTE_NAMES.get(familyRdn);
                            // An attribute missing from ATTRIBUTE_NAMES is keyed by its dotted OID
                            // string, so no value is lost.
                            if (familyName == null) {
                                familyName = familyRdn.getId();
                            }
                            // The list is created on the first occurrence, which fixes the key's
                            // position in the LinkedHashMap. Later occurrences append to that
                            // list.
                            if (!values.containsKey(familyName)) {
                                values.put(familyName, new ArrayList<String>());
                            }
                            // Each value is rendered as text with BouncyCastle's
                            // IETFUtils.valueToString, rather than read as a raw ASN.1 string.
                            String member = IETFUtils.valueToString(tv.getValue());
                            values.get(familyName).add(member);
                        }
                    }
                }
            }
        }
        return values;
    }

    /**
     * Does nothing.
     *
     * @param args the command line arguments.
     */
    public static void main(String[] args) {
    }

}
