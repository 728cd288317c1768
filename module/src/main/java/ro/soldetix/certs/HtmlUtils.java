package ro.soldetix.certs;

public class HtmlUtils {

    public static final String BR_TAG = "<br>";
    public static final String DOUBLE_BR_TAG = BR_TAG + BR_TAG;
    public static final String UL_OPEN_TAG = "<ul>";
    public static final String UL_CLOSE_TAG = "</ul>";
    public static final String LI_OPEN_TAG = "<li>";
    public static final String LI_CLOSE_TAG = "</li>";
    public static final String PRE_OPEN_TAG = "<pre>";
    public static final String PRE_CLOSE_TAG = "</pre>";

    /**
     * Protected empty constructor to prevent instantiation of this utility
     * class.
     */
    protected HtmlUtils() {
    }

    /**
     * Gets an escaped HTML representation of the given text. It will escape
     * the <, >, & and " chars.
     *
     * @param providedValue The element to be HTML escaped.
     * @return The HTML escaped value.
     */
    public static String escapeHtml(final String providedValue) {
        // Null and empty input both give an empty string, so callers never receive null.
        if ((providedValue == null) || (providedValue.length() == 0)) {
            return "";
        }
        char[] charArray = providedValue.toCharArray();
        StringBuilder buffer = new StringBuilder();

        for (int i = 0; i < charArray.length; i++) {
            // Single quotes are not escaped, so the result is meant for double-quoted attributes
            // and element text only.
            switch (charArray[i]) {
                case '<':
                    buffer.append("&lt;"); // Can also be &#60;
                    break;
                case '>':
                    buffer.append("&gt;"); // Can also be &#62;
                    break;
                case '&':
                    buffer.append("&amp;"); // Can also be &#38;
                    break;
                case '"':
                    buffer.append("&quot;"); // Can also be &#34;
                    break;
                default:
                    buffer.append(charArray[i]);
            }
        }
        return buffer.toString();
    }

    /**
     * Gets a link.
     *
     * @param providedAddress The address of the destination page.
     * @param providedLinkText The descriptive text of the link.
     * @return a link, or an empty string if the link text is null or empty.
     */
    public static String link(final String providedAddress, final String providedLinkText) {
        StringBuilder buffer = new StringBuilder("");
        // No anchor is produced when the link text is missing, even if an address is given; the
        // address itself is escaped but not checked.
        if ((providedLinkText != null) && (providedLinkText.length() != 0)) {
            buffer.append("<a href=\"");
            buffer.append(escapeHtml(providedAddress));
            buffer.append("\">");
            buffer.append(escapeHtml(providedLinkText));
            buffer.append("</a>");
        }
        return buffer.toString();
    }

}
