package ro.soldetix.cm.keystore;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.security.Security;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.PreferenceChangeEvent;
import java.util.prefs.PreferenceChangeListener;
import java.util.prefs.Preferences;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.openide.loaders.DataObject;
import org.openide.modules.ModuleInstall;
import org.openide.util.NbBundle;
import org.openide.util.NbPreferences;
import org.openide.util.WeakListeners;
import org.openide.windows.TopComponent;
import org.openide.windows.WindowManager;

import ro.soldetix.cm.logger.LoggerUtil;
import ro.soldetix.cm.options.CertificatesOptionsPanel;
import ro.soldetix.cm.options.KeyStorePersistenceLevels;
import ro.soldetix.commons.license.ErrorInfo;
import ro.soldetix.guiutil.GUIUtil;

/**
 * The class is responsible for the registration of a Property Change Listener in
 * order to dynamically manage the Main Window title bar. The class is also
 * responsible for the initialization of {@link MemoryWarningManager}.
 * 
 */
public class Installer extends ModuleInstall {
	
	/** Logger */
	private static final Logger logger = Logger.getLogger(GUIUtil.class.getName());
	
	/** Memory manager */
	private MemoryWarningManager memoryWarningManager;
	
	/** The preference change listener for this module */
	private PreferenceChangeListener preferenceChangeListener;
	
	/** Property change listener that will be registered for this module */
	private PropertyChangeListener propertyChangeListener;
	
	/** String key corresponding to the license registration property */
	private static final String licenseRegistrationKey = "ro.soldetix.cm.admin.licenseRegistration";
	
	
	/**
	 * Initializes {@link MemoryWarningManager} and starts memory monitoring.
	 */
	public void restored() {
		// Fetched now and captured for the UI-ready task below, which processes it once the main
		// window is shown.
		final ErrorInfo licenseRegistration = ro.soldetix.commons.license.Installer.install(licenseRegistrationKey);
				
		memoryWarningManager = MemoryWarningManager.getInstance();
		// The stored threshold is a percentage; 90 is used when nothing is stored.
		int maxMemoryThresholdPercentWarning = NbPreferences.forModule(CertificatesOptionsPanel.class).getInt(CertificatesOptionsPanel.PreferenceKey.MEMORY_MAX_THRESHOLD_PERCENT.toString(), 90);
		
		try {
			// The int widens to double. If the manager rejects the stored value, it falls back to
			// 90 with the same second value.
			memoryWarningManager.setMemoryUsageThresholds(maxMemoryThresholdPercentWarning, 10.0);
		}
		catch (IllegalArgumentException e) {
			memoryWarningManager.setMemoryUsageThresholds(90.0, 10.0);
		}
		
		// The listener is added before start() so that an event raised right after monitoring
		// begins is not missed. Monitoring stops only when the warning dialog returns true.
		memoryWarningManager.addMemoryWarningListener(new MemoryWarningManager.MemoryWarningEventListener() {
			public void consumeEvent(MemoryWarningEvent event) {
				// 100 identifies the memory usage warning event
				if (event.getEventID() == 100) {
					if (GUIUtil.displayMemoryThresholdExcededWarning((Long)event.getParameters().get("maxMemory"), (Long)event.getParameters().get("usedMemory")) && memoryWarningManager != null)
						memoryWarningManager.stop();
				}
			}
		});
		memoryWarningManager.start();
		
		// Both listeners are installed after the manager exists, so the threshold listener can
		// update it.
		installPreferenceListener();
		installTitleListener();
		configureLogLevel();
		
		// Security.addProvider appends at the end of the list. It returns -1 and changes nothing
		// if a provider with that name is already installed.
		Security.addProvider(new BouncyCastleProvider());
		
		// License processing is deferred until the main window is ready, not run during module
		// restore.
		WindowManager.getDefault().invokeWhenUIReady(new Runnable() {
			
			public void run() {
				ro.soldetix.commons.license.Installer.handleResult(licenseRegistration);
			}
		});
	}
	
	
	/** 
	 * Registers a PropertyListener to track the file name of the data object 
     * corresponding to the top component activated by the user. The title of 
     * the main top component is modified with the file name of the data object
	 */
	private void installTitleListener() {
		propertyChangeListener = new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				// Only activation changes affect the title; every other registry property is
				// ignored.
				if (evt.getPropertyName().equals(TopComponent.Registry.PROP_ACTIVATED)) {
					JFrame mainWindow = (JFrame) WindowManager.getDefault().getMainWindow();
					String namePart = NbBundle.getBundle("org.netbeans.core.windows.view.ui.Bundle").getString("CTL_MainWindow_Title"); //NOI18N
					String namePartSeparated = " - " + namePart; //NOI18N
					// A null old value means this is the first activation. That title is then
					// posted to the Swing thread instead of being set directly.
					boolean isInitial = ((TopComponent) evt.getOldValue()) == null;
					TopComponent actived = (TopComponent) evt.getNewValue();
					
					// With no active component the title is the bare base title, e.g. "Base"
					// rather than "X - Base".
					if (actived == null) {
						setWindowTitle(mainWindow, namePart, isInitial);
						return;
					}
					
					// Components without a DataObject contribute their own display name to the
					// title.
					DataObject dataObj = actived.getLookup().lookup(DataObject.class);
					if (dataObj == null) {
						String tcName = actived.getDisplayName();
						String newTitle = tcName + namePartSeparated;
						setWindowTitle(mainWindow, newTitle, isInitial);
					}
					else {
						// A DisplayNameProvider in the data object's lookup wins; otherwise the
						// primary file's path is shown. KeyStoreDataObject puts itself in its
						// lookup, so it is found here.
						DisplayNameProvider displayNameProvider = dataObj.getLookup().lookup(DisplayNameProvider.class);
						String name = null;
						if (displayNameProvider != null)
							name = displayNameProvider.getDisplayName();
						else
							name = dataObj.getPrimaryFile().getPath();
						String newTitle = name + namePartSeparated;
						setWindowTitle(mainWindow, newTitle, isInitial);
					}
				}
			}
		};
		// The registry holds the listener only weakly. The field keeps it reachable, and clearing
		// the field would silently stop title updates.
		TopComponent.getRegistry().addPropertyChangeListener(WeakListeners.propertyChange(propertyChangeListener, TopComponent.getRegistry()));
	}
	
	
	/**
	 * Sets the title of the specified window.
	 * @param window window whose title will be updated
	 * @param title document title
	 * @param delayed if it is true, the code will be launched on AWT thread
	 */
	private void setWindowTitle(final JFrame window, final String title, boolean delayed) {
		// true posts the change to the Swing thread; false sets the title on the calling thread.
		if (delayed) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					window.setTitle(title);
				}
			});
		}
		else {
			window.setTitle(title);
		}
	}
	
	
	/** Sets the log level from the module options */
	private void configureLogLevel() {
		LoggerUtil.setLogLevel(NbPreferences.forModule(CertificatesOptionsPanel.class).getInt(CertificatesOptionsPanel.PreferenceKey.LOG_LEVEL.toString(), CertificatesOptionsPanel.LOG_LEVEL_DEFAULT_VALUE));
	}
	
	
	/**
	 * Installs a preference change listener to this module in order to update
	 * the maximum memory usage threshold.
	 */
	private void installPreferenceListener() {
		// The same options node is read by restored() and configureLogLevel().
		Preferences prefs = NbPreferences.forModule(CertificatesOptionsPanel.class);
		preferenceChangeListener = new PreferenceChangeListener() {
			
			public void preferenceChange(PreferenceChangeEvent pce) {
				if (CertificatesOptionsPanel.PreferenceKey.MEMORY_MAX_THRESHOLD_PERCENT.toString().equals(pce.getKey())) {
					// Reread on each change. A rejected value is only logged here, with no
					// fallback as in restored().
					int maxThreshold = NbPreferences.forModule(CertificatesOptionsPanel.class).getInt(CertificatesOptionsPanel.PreferenceKey.MEMORY_MAX_THRESHOLD_PERCENT.toString(), 90);
					if (memoryWarningManager != null) {
						try {
							memoryWarningManager.setMemoryUsageThresholds(maxThreshold, 10.0);
						}
						catch (IllegalArgumentException e) {
							logger.log(Level.INFO, e.getMessage(), e);
						}
					}
				}
				else if (CertificatesOptionsPanel.PreferenceKey.KEY_STORE_PERSISTENCE_LEVEL.toString().equals(pce.getKey())) {
					// getInt returns an int, boxed here into an Integer and unboxed on the next
					// line.
					Object persistenceLevelValue = NbPreferences.forModule(CertificatesOptionsPanel.class).getInt(CertificatesOptionsPanel.PreferenceKey.KEY_STORE_PERSISTENCE_LEVEL.toString(), CertificatesOptionsPanel.KEY_STORE_PERSISTENCE_LEVEL_DEFAULT_VALUE);
					Object maximumPersistenceLevelValue = KeyStorePersistenceLevels.getLevelForIntValue(((Integer) persistenceLevelValue).intValue());
					// Only a switch to full persistence checks the open stores. Other levels need
					// no check.
					if (maximumPersistenceLevelValue == KeyStorePersistenceLevels.FULL_PERSISTENCE) {
						Iterator iterator = WindowManager.getDefault().getRegistry().getOpened().iterator();
						while (iterator.hasNext()) {
							TopComponent topc = (TopComponent) iterator.next();
							if (topc instanceof KeyStoreTopComponent) {
								if (((KeyStoreTopComponent) topc).isKeyStoreLocked()) {
									// Preference events are not guaranteed to arrive on the Swing
									// thread, so the dialog is posted there.
									SwingUtilities.invokeLater(new Runnable(){
										public void run(){
											GUIUtil.showWarningMessage(Installer.class, "KeystorePersistenceLevels.unlockedKeyStoresError");
										}
									});
									// One warning is enough: scanning stops at the first locked
									// store. The preference value itself is left as changed.
									return;
								}
							}
						}
					}
				}
			}
		};
		// Registered weakly against prefs. The field must keep a strong reference or the listener
		// can be collected.
		prefs.addPreferenceChangeListener(WeakListeners.create(PreferenceChangeListener.class, preferenceChangeListener, prefs));
	}
}
