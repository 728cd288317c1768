package ro.soldetix.cm.keystore.nodes.actions;

import java.io.File;

/**
 * The accessory of a signing file chooser: it tells where the signed file goes.
 */
public interface SignatureParametersPanel {

    /**
     * The output file chosen by the user, or null while none is chosen.
     */
    File getNewSelectedOutputFile();

    /**
     * Whether the signed file replaces the file that is signed.
     */
    boolean getFileOverwriteSetting();

    /**
     * The panel that holds the saving options, or null when the accessory has none.
     */
    FileSavingOptionsPanel getFileSavingOptionsPanel();
}
