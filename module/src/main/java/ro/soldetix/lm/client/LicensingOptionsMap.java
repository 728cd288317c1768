package ro.soldetix.lm.client;

import java.io.File;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ro.soldetix.lm.api.LicensingOption;
import ro.soldetix.lm.api.LicensingOptions;

/**
 * The licensing options as text values, by option name.
 */
public class LicensingOptionsMap implements LicensingOptions {

    /**
     * Only text up to the first closing brace is taken as the name, so "${a}}" names "a" and the
     * last brace stays as text.
     */
    private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]*)\\}");

    private final Hashtable<String, String> options = new Hashtable<String, String>();

    public void setOption(LicensingOption option, String value) {
        // Keyed by the constant's name(), so get and getPath must be called with that name.
        // Hashtable rejects null, so a null value throws here.
        options.put(option.name(), value);
    }

    /**
     * @return the value of the option with this name, or null if it is not set.
     */
    public String get(String key) {
        // Hashtable throws on a null key, so a null key is answered here instead.
        return key == null ? null : options.get(key);
    }

    /**
     * @return the value of the option, with the system properties expanded, as an absolute path;
     *         null if the option is not set.
     */
    public String getPath(String key) {
        String value = expand(get(key));
        if (value == null) {
            return null;
        }
        // A relative path is resolved against the working directory of the JVM.
        return new File(value).getAbsolutePath();
    }

    /**
     * Replaces each ${name} that names a system property with the value of that property.
     */
    public String expand(String text) {
        if (text == null) {
            return null;
        }
        Matcher matcher = VARIABLE.matcher(text);
        StringBuffer expanded = new StringBuffer();
        while (matcher.find()) {
            String value = System.getProperty(matcher.group(1));
            // An unknown property keeps its ${name} text. quoteReplacement keeps $ and \ in
            // property values literal. With user.home=/home/u, "${user.home}/lic" gives
            // "/home/u/lic".
            matcher.appendReplacement(expanded, Matcher.quoteReplacement(value != null ? value : matcher.group()));
        }
        matcher.appendTail(expanded);
        return expanded.toString();
    }

    /**
     * Replaces ${name} in the text with the value.
     */
    public String replaceVariable(String name, String value, String text) {
        if (text == null || value == null) {
            return text;
        }
        // Only the exact "${name}" text is replaced; system properties are not expanded here.
        return text.replace("${" + name + "}", value);
    }
}
