package ro.soldetix.lm.common.util;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ro.soldetix.lm.common.exception.DnParseException;

/**
 * Utilitati pentru parsarea DN-urilor.
 */
public final class DnParser {
    /**
     * Constructor privat.
     */
    private DnParser() {
    }

    /**
     * Parseaza componentele, intr-o maniera case-insensitive, ale unui DN X.509.
     *
     * Un wrapper peste {@link #parseComponents(String, String[], String[])} cu DEFAULT_KEYS ca providedComponents
     * si DEFAULT_DELIMITER_ENTITIES ca providedDelimiterEntities.
     *
     * @param providedDn DN-ul
     * @return Mapuri. Key-ul este atribut-ul, iar valoarea este lista de valori a atribut-ului respectiv.
     *         Mapul gol in caz de eroare.
     *
     * @see #parseComponents(String, String[], java.lang.String[])
     */
    public static Map<String, java.util.List<String>> parseDn(final String providedDn) {
        // Parse errors collapse to an empty map here, the same result as a null or empty DN.
        try {
            return parseComponents(providedDn, DEFAULT_KEYS, DEFAULT_DELIMITER_ENTITIES);
        } catch (final DnParseException e) {
            return new LinkedHashMap<String, java.util.List<String>>();
        }

    }

    /**
     * Parseaza componentele, intr-o maniera case-insensitive, ale unui DN X.509.
     *
     * Cheile rezultatului sunt componentele cerute, curatate de spatii, asa cum au fost date.
     *
     * Urmatoarele situatii sunt tratate ca si erori:
     * <ul>
     * <li>providedComponents este nul sau gol.
     * <li>providedDelimiterEntities este nul sau gol.
     * </ul>
     *
     * Conversia URL-ENCODE nu se face in timpul procesului de parsare.
     * 
     * @param providedDn DN-ul
     * @param providedComponents Componentele (tipurile de atribut) cautate.
     * @param providedDelimiterEntities Delimiters.
     * @return Mapuri. Key-ul este atribut-ul, iar valoarea este lista de valori a atribut-ului respectiv.
     *
     * @throws DnParseException Daca providedComponents sau providedDelimiterEntities este nul sau gol.
     */
    public static Map<String, java.util.List<String>> parseComponents(final String providedDn, final String[] providedComponents, final String[] providedDelimiterEntities)
    throws DnParseException {
        //item-ul return value.
        final Map<String, List<String>> result = new LinkedHashMap<String, java.util.List<String>>();

        if (providedComponents == null || providedComponents.length == 0) {
            throw new DnParseException("[DNParser] providedComponents parameter is required.");
        }

        if (providedDelimiterEntities == null || providedDelimiterEntities.length == 0) {
            throw new DnParseException("providedDelimiterEntities parameter is required.");
        }

        // A null or empty DN is not an error. The parameter checks above still run first, so bad
        // arguments throw even when there is no DN.
        if (providedDn == null || providedDn.length() == 0) {
            return result;
        }

        //Lista segmentelor delimitate.
        final List<String> delimiters = splitDelimited(providedDn, providedDelimiterEntities);

        //Fiecare componenta.
        for (final String component : providedComponents) {

            //Curata componenta
            final String cleansedComponent = component.trim();

            //values. Nu caseins.
            final List<String> values = new java.util.ArrayList<String>();

            //Itereaza delimiters
            for (final String delimiter : delimiters) {

                //Sterge spatiile albe dinainte de "=".
                final String prepDelimiter = stripSpacesBefore(delimiter, "=");

                //Daca segmentul incepe cu cheia componentei
                if (prepDelimiter.toUpperCase().startsWith(cleansedComponent.toUpperCase() + "=") && !prepDelimiter.endsWith("=")) {

                    //Obtine valoarea.
                    final String valueMaybeQuoted = prepDelimiter.substring(prepDelimiter.indexOf("=") + 1);

                    //curata de ghilimele.
                    String valueMaybeEscaped = valueMaybeQuoted;
                    // Only one pair of enclosing double quotes is removed. A lone leading quote is
                    // kept as part of the value.
                    if (valueMaybeQuoted.startsWith("\"") && valueMaybeQuoted.endsWith("\"")) {
                        valueMaybeEscaped = valueMaybeQuoted.substring(1, valueMaybeQuoted.length() - 1);
                    }

                    //Elimina escape-urile din valoare.
                    final String value = unescape(valueMaybeEscaped);

                    //Add the value to the property (non-caseins)
                    if (value.trim().length() > 0) {
                        values.add(value);
                    }

                }

            }

            //Add the value in the HashMap.
            if (values.size() > 0) {
                result.put(cleansedComponent, values);

            }

        }

        return result;
    }

    /**
     * Split the providedDn.
     *
     * Partitioneaza DN-ul in segmente, dupa delimiteri.
     * Delimiterii aflati intre ghilimele sau precedati de escape sunt ignorati.
     *
     * @param providedDn DN-ul.
     * @param providedDelimiterEntities Delimiters.
     *
     * @return segmentele; lista goala daca providedDn este nul sau gol.
     */
    private static List<String> splitDelimited(final String providedDn, final String[] providedDelimiterEntities) {
        final List<String> values = new java.util.ArrayList<String>();

        if (providedDn == null || providedDn.length() == 0) {
            return values;
        }

        int valueEnd = 0;

        // Copie integrala a DN-ului.
        final String deterministicDn = providedDn.substring(0, providedDn.length() - 1 + 1);

        //Cauta primul delimiter.
        int i = findDelimiterIndex(deterministicDn, 0, providedDelimiterEntities, IndexMode.MIN_INDEX);

        int valueStart = 0;

        // Parcurge delimiterii gasiti.
        while (i >= 0) {
            //Numara ghilimelele.
            final int quotes = countQuotes(deterministicDn, valueStart, i);

            //Valideaza indexul si caracters.
            if (i >= 0 && quotes != 1 && !isEscaped(i, deterministicDn, valueStart)) {
                valueEnd = i;
                final String value = deterministicDn.substring(valueStart, valueEnd).trim();
                values.add(value);
                valueStart = valueEnd + 1;
            }

            //Cauta urmatorul delimiter.
            i = findDelimiterIndex(deterministicDn, i + 1, providedDelimiterEntities, IndexMode.MIN_INDEX);
        }

        //Adauga ultimul segment.
        if (i == -1) {
            final String value = deterministicDn.substring(valueStart, deterministicDn.length()).trim();
            values.add(value);
        }

        return values;
    }

    /**
     * Cautarea delimiterului index.
     *
     * Intoarce delimiterul index.
     *
     * @param str The string.
     * @param from Cautat de indexul de start.
     * @param delimiterEntities Delimiters.
     * @param function Minim sau maxim.
     *
     * @return index, sau -1 daca nu s-a gasit.
     */
    private static int findDelimiterIndex(final String str, final int from, final String[] delimiterEntities, final IndexMode function) {
        if (str == null || str.length() == 0 || delimiterEntities == null || delimiterEntities.length == 0 || from >= str.length()) {
            return -1;
        }

        int minIndex = str.length();
        int maxIndex = -1;
        boolean foundOne = false;
        for (final String delimiterEntity : delimiterEntities) {
            final int itemIndex = str.indexOf(delimiterEntity, from);
            if (itemIndex != -1) {
                if (itemIndex < minIndex) {
                    minIndex = itemIndex;
                }
                if (itemIndex > maxIndex) {
                    maxIndex = itemIndex;
                }
                foundOne = true;
            }
        }

        if (!foundOne) {
            return -1;
        }

        // MAX_INDEX would give the furthest first occurrence among the delimiters. The splitter
        // only ever asks for MIN_INDEX.
        switch (function) {
            case MIN_INDEX:
                return minIndex;

            case MAX_INDEX:
                return maxIndex;

            default:
                return -1;
        }
    }

    /**
     * Numara ghilimelele neescapate din string.
     *
     * Indexul de start este inclusiv, cel de final exclusiv.
     *
     * @param str stringul
     * @param fromIndex indexul de start
     * @param toIndex indexul de final
     * @return numarul de ghilimele, sau -1 pentru indecsi invalizi
     */
    private static int countQuotes(final String str, final int fromIndex, final int toIndex) {
        // Returns -1 when toIndex is at or past the end of the string. The caller treats -1 like
        // an even count.
        if (toIndex < fromIndex || toIndex >= str.length()) {
            return -1;
        }

        int count = 0;
        final char[] chars = str.substring(fromIndex, toIndex).toCharArray();
        for (int i = 0; i < chars.length; i++) {
            // A quote counts when it is first in the range, or not preceded by a backslash, or
            // preceded by a double backslash. For example, the range a\"b" counts 1.
            if ((chars[i] == '"' && i == 0) || (chars[i] == '"' && chars[i - 1] != '\\') || (chars[i] == '"' && i >= 2 && chars[i - 1] == '\\' && chars[i - 2] == '\\')) {
                count++;
            }
        }

        return count;
    }

    /**
     * Testeaza daca caracterul de la index este precedat de un escape caracter.
     *
     * @param index indexul caracterului
     * @param str stringul
     * @param fromIndex indexul de la care se numara backslash-urile
     * @return boolean
     */
    private static boolean isEscaped(final int index, final String str, final int fromIndex) {
        final char[] c = str.toCharArray();

        // At index 1, one backslash at position 0 escapes the character. The index - 2 checks
        // below would read before the start of the array.
        if (index == 1 && c[index - 1] == '\\') {
            return true;
        }

        // Two backslashes before the character usually cancel each other. The count runs back from
        // the character to fromIndex and covers all backslashes in the segment, adjacent or not.
        // An odd total means escaped.
        if (index > 1 && c[index - 1] == '\\' && c[index - 2] != '\\') {
            return true;
        }

        if (index > 1 && c[index - 1] == '\\' && c[index - 2] == '\\') {
            int r = 0;
            int i = index - 1;
            while (i >= fromIndex) {
                if (c[i] == '\\') {
                    r++;
                }
                i--;
            }
            return r % 2 != 0;
        }

        return false;
    }

    /**
     * Elimina caracterul "\".
     *
     * @param s stringul
     * @return String
     */
    private static String unescape(final String s) {
        if (s == null) {
            return null;
        }
        final char[] cc = s.toCharArray();
        final StringBuilder sb = new StringBuilder();
        // A backslash is dropped unless the next character is also a backslash. The last character
        // is always kept, so "a\\\\b" becomes "a\\b" and a trailing backslash survives.
        for (int i = 0; i < cc.length - 1; i++) {
            if (cc[i] != '\\' || cc[i + 1] == '\\') {
                sb.append(cc[i]);
            }
        }
        if (cc.length > 0) {
            sb.append(cc[cc.length - 1]);
        }
        return sb.toString();
    }

    /**
     * Elimina spatiile de dinainte a caracterului delimiter.
     *
     * @param str Stringul.
     * @param delimiter Delimiterul.
     * @return String.
     */
    private static String stripSpacesBefore(final String str, final String delimiter) {
        final String returnValue = str;

        //Cauta delimiter index.
        final int pos = str.indexOf(delimiter);
        if (pos == -1 || pos == 0) {
            return returnValue;
        }

        //Cauta primul index non-spatiu dinainte de delimiter.
        int i = pos;
        do {
            i--;
        } while (str.charAt(i) == ' ' && i > -1);

        //Extract the parts.
        return str.substring(0, i + 1) + str.substring(pos);
    }

    /**
     * Non-null. array of keys (attribute types) to be gathered from subject.
     */
    private static final String[] DEFAULT_KEYS = new String[]{"CN", "OU", "O", "L", "ST", "C"};

    /**
     *Non-null. Non-empty array of delimiter entities.
     */
    private static final String[] DEFAULT_DELIMITER_ENTITIES = new String[] { ",", ";", "+" };

    /**
     * Parserul index modul.
     */
    private static enum IndexMode {
        /**
         * Depinde de first delimiter entity index found.
         */
        MIN_INDEX,
        /**
         * Depinde de last delimiter entity index found.
         */
        MAX_INDEX;
    }
}
