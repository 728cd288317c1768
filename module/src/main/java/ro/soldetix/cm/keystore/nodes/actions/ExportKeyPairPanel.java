package ro.soldetix.cm.keystore.nodes.actions;

import org.openide.util.NbBundle;

import ro.soldetix.guiutil.ChangePasswordDialogPanel;

/**
 * Accessory of the key pair export chooser: the password of the PKCS#12 file, typed twice.
 */
public class ExportKeyPairPanel extends ChangePasswordDialogPanel
{
    /** Creates new form ExportKeyPairPanel */
    public ExportKeyPairPanel()
    {
        // The label and the true flag are passed unchanged to ChangePasswordDialogPanel.
        super( NbBundle.getMessage( ExportKeyPairPanel.class, "ExportKeyPairPanel.fileName" ), true );
    }

    /**
     * @return true if the password and the retyped password are the same
     */
    public boolean verifyPasswords()
    {
        // The result decides whether the export chooser may close; false keeps it open.
        return checkPasswords( false );
    }
}
