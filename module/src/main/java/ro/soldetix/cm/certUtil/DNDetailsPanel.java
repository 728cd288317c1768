package ro.soldetix.cm.certUtil;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.IETFUtils;

/**
 * Shows a distinguished name as one labelled read-only field per attribute (CN, OU, O, L, ST, C,
 * E, ...), in the order of the name.
 */
public class DNDetailsPanel extends JPanel {

    /**
     * @param dn the name to be shown
     * @param title the title of the panel's border
     */
    public DNDetailsPanel(X500Name dn, String title) {
        setLayout(new GridBagLayout());
        setBorder(BorderFactory.createTitledBorder(title));

        int row = 0;
        // A null name leaves only the titled border, with no rows.
        if (dn != null) {
            for (RDN rdn : dn.getRDNs()) {
                // A multi-valued RDN gives one row per attribute. The row counter runs across all
                // RDNs.
                for (AttributeTypeAndValue typeAndValue : rdn.getTypesAndValues()) {
                    // The short name (CN, OU, ...) is the part before '=' of the attribute written
                    // as a name; unknown types show their OID.
                    String attribute = new X500Name(new RDN[]{new RDN(typeAndValue)}).toString();
                    // The single-attribute name always contains '=', so indexOf never returns -1
                    // here.
                    JLabel label = new JLabel(attribute.substring(0, attribute.indexOf('=')) + ":");
                    JTextField field = new JTextField(IETFUtils.valueToString(typeAndValue.getValue()));
                    field.setEditable(false);

                    add(label, new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_START,
                            GridBagConstraints.NONE, new Insets(2, 5, 2, 5), 0, 0));
                    // Only the field column has horizontal weight, so extra width goes to the
                    // values and the labels keep their size.
                    add(field, new GridBagConstraints(1, row, 1, 1, 1.0, 0.0, GridBagConstraints.LINE_START,
                            GridBagConstraints.HORIZONTAL, new Insets(2, 0, 2, 5), 0, 0));
                    row++;
                }
            }
        }
    }
}
