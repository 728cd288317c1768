package ro.soldetix.guiutil;

import java.util.Locale;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Text field document that turns typed text to lower case, for aliases of key stores that do not
 * keep upper case.
 */
public class CaseFormattedDocument extends PlainDocument {

    private final boolean allowUpperCase;

    public CaseFormattedDocument(boolean allowUpperCase) {
        this.allowUpperCase = allowUpperCase;
    }

    @Override
    public void insertString(int offset, String text, AttributeSet attributes) throws BadLocationException {
        // Null text is passed on unchanged. The fixed locale keeps the lower-casing the same
        // whatever the default locale is.
        if (!allowUpperCase && (text != null)) {
            text = text.toLowerCase(Locale.ENGLISH);
        }
        super.insertString(offset, text, attributes);
    }
}
