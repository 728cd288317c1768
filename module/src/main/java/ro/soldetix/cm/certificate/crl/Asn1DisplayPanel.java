/*
 * Shows a given ASN.1 text dump in a read-only, scrollable text area that fills the panel.
 */
package ro.soldetix.cm.certificate.crl;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Read-only view of an ASN.1 dump.
 */
public class Asn1DisplayPanel extends JPanel {

    private final JTextArea textArea = new JTextArea();

    public Asn1DisplayPanel(String asn1Text) {
        setLayout(new GridBagLayout());
        textArea.setEditable(false);
        // Monospaced keeps the dump's indentation aligned.
        textArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, textArea.getFont().getSize()));
        textArea.setText(asn1Text);
        // Putting the caret at the start makes the view open at the first line of the dump.
        textArea.setCaretPosition(0);
        JScrollPane scrollPane = new JScrollPane(textArea);
        scrollPane.setPreferredSize(new Dimension(400, 250));
        GridBagConstraints constraints = new GridBagConstraints();
        // Full weights with BOTH fill let the scroll pane take all the panel's space; the 400 by
        // 250 size is only what it asks for.
        constraints.fill = GridBagConstraints.BOTH;
        constraints.weightx = 1.0;
        constraints.weighty = 1.0;
        add(scrollPane, constraints);
    }
}
