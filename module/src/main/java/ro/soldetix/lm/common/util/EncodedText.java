package ro.soldetix.lm.common.util;

/**
 * A value kept in its encoded (hex) form. There is no decoder: the text stays as it is given and
 * is used as an opaque value; null stays null.
 */
public final class EncodedText {

    private final String text;

    public EncodedText(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        // Returns the text exactly as it was given, so it can be null.
        return text;
    }
}
