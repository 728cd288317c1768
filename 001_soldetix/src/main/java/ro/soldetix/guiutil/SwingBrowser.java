package ro.soldetix.guiutil;

import java.awt.BorderLayout;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * A small web browser window: a JavaFX web view inside a Swing frame, with the address above and
 * the load status and progress below. Subclasses may lay the parts out differently and follow the
 * pages loaded through {@link #getEngine()}.
 */
public class SwingBrowser extends JFrame {

    private static final Logger logger = Logger.getLogger(SwingBrowser.class.getName());

    protected JPanel panel;
    protected JLabel lblStatus;
    protected JTextField txtURL;
    protected JProgressBar progressBar;
    protected JFXPanel jfxPanel;

    private WebEngine engine;
    private volatile boolean ignoreListenerAction;

    /**
     * Creates the parts, lays them out and starts building the web view on the JavaFX thread.
     *
     * @return false when JavaFX cannot be started
     */
    public boolean init() {
        try {
            panel = new JPanel(new BorderLayout());
            lblStatus = new JLabel();
            txtURL = new JTextField();
            progressBar = new JProgressBar(0, 100);
            jfxPanel = new JFXPanel();
        } catch (RuntimeException | LinkageError ex) {
            logger.log(Level.INFO, ex.getMessage(), ex);
            return false;
        }
        layoutComponents();
        Platform.runLater(new Runnable() {

            @Override
            public void run() {
                createScene();
            }
        });
        return true;
    }

    /**
     * Address above, web view in the middle, status and progress below.
     */
    public void layoutComponents() {
        JPanel statusBar = new JPanel(new BorderLayout(5, 0));
        statusBar.setBorder(BorderFactory.createEmptyBorder(3, 5, 3, 5));
        statusBar.add(lblStatus, BorderLayout.CENTER);
        statusBar.add(progressBar, BorderLayout.EAST);

        panel.add(txtURL, BorderLayout.NORTH);
        panel.add(jfxPanel, BorderLayout.CENTER);
        panel.add(statusBar, BorderLayout.SOUTH);
        getContentPane().add(panel);
    }

    /**
     * Builds the web view; runs on the JavaFX thread. The status text, load progress and address
     * are passed on to the Swing parts unless {@link #setIgnoreListenerAction(boolean)} stopped it.
     */
    public void createScene() {
        WebView view = new WebView();
        engine = view.getEngine();

        engine.setOnStatusChanged(event -> {
            final String status = event.getData();
            SwingUtilities.invokeLater(() -> {
                if (!ignoreListenerAction) {
                    lblStatus.setText(status);
                }
            });
        });
        engine.locationProperty().addListener((observable, oldValue, newValue) -> SwingUtilities.invokeLater(() -> {
            if (!ignoreListenerAction) {
                txtURL.setText(newValue);
            }
        }));
        engine.getLoadWorker().workDoneProperty().addListener((observable, oldValue, newValue) -> SwingUtilities.invokeLater(() -> {
            if (!ignoreListenerAction) {
                progressBar.setValue(newValue.intValue());
            }
        }));

        jfxPanel.setScene(new Scene(view));
    }

    /**
     * The engine of the web view; null until {@link #createScene()} ran.
     */
    public WebEngine getEngine() {
        return engine;
    }

    /**
     * Stops (true) or resumes (false) the updates of status, progress and address from the page.
     */
    public void setIgnoreListenerAction(boolean ignoreListenerAction) {
        this.ignoreListenerAction = ignoreListenerAction;
    }

    public void setFrameTitle(String title) {
        setTitle(title);
    }

    public void showBrowser() {
        setSize(1024, 768);
        setLocationRelativeTo(null);
        setVisible(true);
    }

    public void loadURL(final String url) {
        Platform.runLater(new Runnable() {

            @Override
            public void run() {
                engine.load(url);
            }
        });
    }
}
