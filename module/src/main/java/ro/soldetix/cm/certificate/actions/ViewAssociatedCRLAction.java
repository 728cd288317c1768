/*
 * Shows the certificate revocation lists named by a certificate's CRL distribution points.
 * actionPerformed only schedules a background task; the task reads the distribution URLs, loads
 * the CRL from each in order and, for each one that loads, opens a CrlTopComponent on the Swing
 * event thread. Errors are reported through GUIUtil dialogs; every load error and two of the four
 * panel-building errors end the whole task, so URLs after the failing one are not tried.
 */
package ro.soldetix.cm.certificate.actions;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.SwingUtilities;

import org.openide.util.NbBundle;
import org.openide.util.RequestProcessor;

import ro.soldetix.security.cert.error.InvalidCertificateException;
import ro.soldetix.cm.certificate.crl.CrlPanel;
import ro.soldetix.cm.certificate.crl.CrlTopComponent;
import ro.soldetix.security.cert.error.MissingParameterException;
import ro.soldetix.certs.CertificateUtils;
import ro.soldetix.cert.extension.CrlUtils;
import ro.soldetix.guiutil.GUIUtil;
import ro.soldetix.guiutil.TaskExecutor;

/**
 * Opens a Certificate Revocation List (CRL) associated with the given certificate
 */
public class ViewAssociatedCRLAction extends AbstractAction {

    /**
     * Certificate whose distribution points are read; set once by the constructor.
     */
    private X509Certificate certificate = null;

    public ViewAssociatedCRLAction(X509Certificate certificate) {
        GUIUtil.initAction(this);
        this.certificate = certificate;
    }

    /**
     * Returns at once; all loading runs in the scheduled task so the calling thread is not held up
     * by network or parsing work.
     */
    public void actionPerformed(ActionEvent e) {

        Runnable task = new Runnable() {

            public void run() {
                List<String> distributionPoints;

                try {
                    // A parsing failure here is reported and ends the task before any CRL is
                    // loaded.
                    distributionPoints = CertificateUtils.getCrlDistributionUrls(certificate);
                } catch (CertificateParsingException ex) {
                    GUIUtil.showErrorMessage(ex, ViewAssociatedCRLAction.class,
                            "ViewAssociatedCRLAction.getCrlDistributionPointsError", false);
                    return;
                }

                // A null or empty list gives one warning and opens nothing.
                if (distributionPoints == null || distributionPoints.isEmpty()) {
                    GUIUtil.showWarningMessage(ViewAssociatedCRLAction.class,
                            "ViewAssociatedCRLAction.noDistributionPointsWarningMessage");
                } else {

                    // Points are handled one by one in list order, each opening its own window on
                    // success.
                    for (final String point : distributionPoints) {

                        X509CRL crl = null;

                        try {
                            // The loaded object is used only to test for null; the panel below is
                            // built from the URL string, not from this object.
                            crl = (X509CRL) CrlUtils.loadCrl(point);
                        } catch (CertificateException ex) {
                            GUIUtil.showErrorMessage(ex, ViewAssociatedCRLAction.class,
                                    "ViewAssociatedCRLAction.getCRLError", false);
                            // Returning ends the whole task: with three URLs where the second
                            // fails to load, the first window opens and the third URL is never
                            // tried.
                            return;
                        } catch (CRLException ex) {
                            GUIUtil.showErrorMessage(ex, ViewAssociatedCRLAction.class,
                                    "ViewAssociatedCRLAction.getCRLError", false);
                            return;
                        } catch (IOException ex) {
                            GUIUtil.showErrorMessage(ex, ViewAssociatedCRLAction.class,
                                    "ViewAssociatedCRLAction.getCRLIOException", false);
                            return;
                        } catch (MissingParameterException ex) {
                            GUIUtil.showErrorMessage(ex, ViewAssociatedCRLAction.class,
                                    "ViewAssociatedCRLAction.getCRLError", false);
                            return;
                        }

                        // A null result gives a warning but the loop continues with the next
                        // point.
                        if (crl == null) {
                            GUIUtil.showWarningMessage(ViewAssociatedCRLAction.class,
                                    "ViewAssociatedCRLAction.noCRLerrorMessage");
                        } else {

                            CrlPanel crlPanel;
                            try {
                                // Built on the background thread; only creating and showing the
                                // window is moved to the event thread.
                                crlPanel = new CrlPanel(point);
                                // open component in AWT thread
                                SwingUtilities.invokeLater(new Runnable() {
                                    public void run() {
                                        // Created inside the event-thread runnable because Swing
                                        // components must be built and shown there.
                                        CrlTopComponent component = new CrlTopComponent(crlPanel);
                                        component.open();
                                        component.requestActive();
                                    }
                                });
                            } catch (IOException ex) {
                                GUIUtil.showErrorMessage(ex, ViewAssociatedCRLAction.class,
                                        "ViewAssociatedCRLAction.getCRLIOException", false);
                                return;
                            } catch (CertificateException ex) {
                                GUIUtil.showErrorMessage(ex, ViewAssociatedCRLAction.class,
                                        "ViewAssociatedCRLAction.CRLLoadingError", false);
                                return;
                            } catch (InvalidCertificateException ex) {
                                // Unlike the two catches above, this one and the next do not
                                // return, so the loop goes on to the next distribution point.
                                GUIUtil.showErrorMessage(ex, ViewAssociatedCRLAction.class,
                                        "ViewAssociatedCRLAction.CRLLoadingError", false);
                            } catch (CRLException ex) {
                                GUIUtil.showErrorMessage(ex, ViewAssociatedCRLAction.class,
                                        "ViewAssociatedCRLAction.CRLLoadingError", false);
                            }
                        }
                    }
                }
            }
        };

        // A new RequestProcessor per invocation; the action's name from the bundle serves as the
        // task description.
        TaskExecutor.scheduleExecution(new RequestProcessor(ViewAssociatedCRLAction.class), task,
                NbBundle.getMessage(ViewAssociatedCRLAction.class, "ViewAssociatedCRLAction.name"));
    }
}
