package ro.soldetix.cm.certificate.crl;

import javax.swing.table.DefaultTableModel;

import org.openide.util.NbBundle;

/**
 * The revoked certificates of a CRL: serial number, revocation date and, in the last column, the
 * extensions node of the entry (null when it has none).
 */
public class RevokedCertsTableModel extends DefaultTableModel {

    /**
     * The three column headers come from the bundle, and the model starts with that many empty
     * rows.
     */
    public RevokedCertsTableModel(int rows) {
        super(new Object[] {
            NbBundle.getMessage(RevokedCertsTableModel.class, "RevokedCertsTableModel.serialNumber"),
            NbBundle.getMessage(RevokedCertsTableModel.class, "RevokedCertsTableModel.revocationDate"),
            NbBundle.getMessage(RevokedCertsTableModel.class, "RevokedCertsTableModel.extensions")
        }, rows);
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        // Every cell is read-only, so the table only displays entries.
        return false;
    }
}
