package ro.soldetix.guiutil;

import java.awt.BorderLayout;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.embed.swing.JFXPanel;
import javafx.event.EventHandler;
import javafx.scene.Scene;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebEvent;
import javafx.scene.web.WebView;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * A small web browser window: a JavaFX web view inside a Swing frame, with the address, the load
 * status and the progress. Subclasses lay the parts out and follow the pages loaded through
 * {@link #getEngine()}.
 */
public abstract class SwingBrowser extends JFrame {

    private static final Logger logger = Logger.getLogger(SwingBrowser.class.getName());

    protected JPanel panel;
    protected JLabel lblStatus;
    protected JTextField txtURL;
    protected JProgressBar progressBar;
    protected JFXPanel jfxPanel;

    private WebEngine engine;
    /**
     * Volatile, because it is written by the caller and read on the Swing event thread.
     */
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
            // Creating a JFXPanel starts the JavaFX runtime. Without JavaFX this throws a
            // LinkageError, and init returns false.
            jfxPanel = new JFXPanel();
        } catch (RuntimeException | LinkageError ex) {
            logger.log(Level.INFO, ex.getMessage(), ex);
            return false;
        }
        // Subclasses lay out only after all parts exist, so none of the fields is null.
        layoutComponents();
        // The web view must be built on the JavaFX thread.
        Platform.runLater(new Runnable() {

            @Override
            public void run() {
                createScene();
            }
        });
        return true;
    }

    /**
     * Puts the parts into the frame.
     */
    public abstract void layoutComponents();

    /**
     * Builds the web view; runs on the JavaFX thread. The status text, load progress and address
     * are passed on to the Swing parts unless {@link #setIgnoreListenerAction(boolean)} stopped it.
     */
    public void createScene() {
        WebView view = new WebView();
        engine = view.getEngine();

        engine.setOnStatusChanged(new EventHandler<WebEvent<String>>() {

            @Override
            public void handle(WebEvent<String> event) {
                final String status = event.getData();
                // Events arrive on the JavaFX thread, but Swing parts may be changed only on the
                // event thread.
                SwingUtilities.invokeLater(new Runnable() {

                    @Override
                    public void run() {
                        // The flag is read when the update runs, so updates queued before it was
                        // set are dropped as well.
                        if (!ignoreListenerAction) {
                            lblStatus.setText(status);
                        }
                    }
                });
            }
        });
        engine.locationProperty().addListener(new ChangeListener<String>() {

            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, final String newValue) {
                SwingUtilities.invokeLater(new Runnable() {

                    @Override
                    public void run() {
                        if (!ignoreListenerAction) {
                            txtURL.setText(newValue);
                        }
                    }
                });
            }
        });
        engine.getLoadWorker().workDoneProperty().addListener(new ChangeListener<Number>() {

            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, final Number newValue) {
                SwingUtilities.invokeLater(new Runnable() {

                    @Override
                    public void run() {
                        if (!ignoreListenerAction) {
                            // A load worker reports -1 while its progress is unknown. The bar's
                            // model clamps this to 0.
                            progressBar.setValue(newValue.intValue());
                        }
                    }
                });
            }
        });

        // The listeners are attached before the view is placed, so the first load is already
        // followed.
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
        // The window is a fixed 1024x768 and is centred on the screen.
        setSize(1024, 768);
        setLocationRelativeTo(null);
        setVisible(true);
    }

    public void loadURL(final String url) {
        // Platform.runLater runs tasks in the order they were posted. A load requested after init
        // therefore runs after createScene has set the engine.
        Platform.runLater(new Runnable() {

            @Override
            public void run() {
                engine.load(url);
            }
        });
    }
}
