package ro.soldetix.lm.common.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Masks a text so that it is not stored as plain text (Base64 of its UTF-8 bytes; this hides the
 * text from view, it does not make it secret).
 */
public class StringMasker {

    public String mask(String text) {
        // text must not be null; for example "ab" gives "YWI=".
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }
}
