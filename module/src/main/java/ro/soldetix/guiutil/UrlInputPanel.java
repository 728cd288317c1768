package ro.soldetix.guiutil;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.openide.awt.Mnemonics;

/**
 * A labelled field for typing a URL.
 */
public class UrlInputPanel extends JPanel {

    private final JLabel urlLabel = new JLabel();
    private final JTextField urlField = new JTextField(40);

    public UrlInputPanel() {
        setLayout(new GridBagLayout());
        urlLabel.setLabelFor(urlField);
        // The label column has weight 0 and no fill, so all extra width goes to the field on the
        // next line (weight 1, horizontal fill).
        add(urlLabel, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(10, 10, 10, 5), 0, 0));
        add(urlField, new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(10, 0, 10, 10), 0, 0));
    }

    /**
     * Sets the title of the border around the panel; an empty title removes the border.
     */
    public void setPanelTitle(String title) {
        // A null title also removes the border, the same as an empty one.
        setBorder(((title == null) || title.isEmpty()) ? null : BorderFactory.createTitledBorder(title));
    }

    public void setLabelText(String text) {
        // An ampersand in the text marks the mnemonic character, and it is not shown on the label.
        Mnemonics.setLocalizedText(urlLabel, text);
    }

    /**
     * @return the typed URL without surrounding blanks
     */
    public String getUrl() {
        return urlField.getText().trim();
    }
}
