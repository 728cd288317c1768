package ro.soldetix.cm.keystore;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * With this utility class you may register for receiving memory usage events.
 *
 */
public class MemoryWarningManager {

    /**
     * Default maximum difference, in percent, between the maximum and minimum memory usage thresholds.
     */
    public static final double DEFAULT_MAXIMUM_THRESHOLD_DIFFERENCE = 10.0;
    /**
     * Delay between heap checks in milliseconds.
     */
    private static final long DEFAULT_INTERVAL = 5000; // five seconds
    /**
     * The logger carries the KeyStoreDataObject name, so its messages show up under that class's
     * logger.
     */
    private static final Logger logger = 
            Logger.getLogger(KeyStoreDataObject.class.getName());
    private static final double DEFAULT_MINIMUM_THRESHOLD = 0.0;
    private static final double DEFAULT_MAXIMUM_THRESHOLD = 100.0;
    private static MemoryWarningManager instance = null;
    private final Collection<MemoryWarningEventListener> listeners = new ArrayList<MemoryWarningEventListener>();
    private long checkInterval = DEFAULT_INTERVAL;
    private boolean running = false;
    /**
     * The lower threshold at which a "below" event is sent, in percent.
     */
    private double minThreshold = 80; // default is 80%
    /**
     * The upper threshold at which an "over" event is sent, in percent; with the lower one this
     * gives a hysteresis band.
     */
    private double maxThreshold = 90; // default is 90%
    private MonitorThread monitorThread;

    /**
	 * A listener interface The listener must implement his behavior in terms of
	 * the event object MemoryWarningEvent
	 * 
	 */
    public interface MemoryWarningEventListener {

        public void consumeEvent(MemoryWarningEvent obj);
    }

    /**
	 * Constructor for MemoryWarningManager class.
	 * It is private so only the <code>getInstance<code> method can get a new instance
	 */
    private MemoryWarningManager() {
    }

    /**
     * Get the MemoryWarningManager instance.
     * 
     * @return the MemoryWarningManager instance
     */
    public synchronized static MemoryWarningManager getInstance() {
        if (instance == null) {
            instance = new MemoryWarningManager();
        }

        return instance;
    }

    /**
     * Stop Clone on this class
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // Cloning is refused so the single instance stays the only one.
        throw new CloneNotSupportedException();
    }

    /**
     * Get the maximum memory usage threshold.
     * The returned maximum memory usage threshold value is a percentage: is a number between 0.0 and 100.0.
     * 
     * @return the current maximum memory usage threshold
     */
    public double getMaxMemoryUsageThreshold() {
        return this.maxThreshold;
    }

    /**
     * Set the maximum memory usage threshold.
     * The set value must be a percentage: a number between 0.0 and 100.0.
     * 
     * @param maxMemoryUsageThresholdValue must be a percentage value between 0.0 and 100.0.
     * @throw {@link IllegalArgumentException} if the specified value is outside of
     *        the [0.0 - 100.0] range (see {@link #verifyThresholdInRange}).
     */
    public void setMaxMemoryUsageThreshold(double maxMemoryUsageThresholdValue) {
        verifyThresholdInRange(maxMemoryUsageThresholdValue);

        this.maxThreshold = maxMemoryUsageThresholdValue;
    }

    /**
     * Get the minimum memory usage threshold.
     * The returned minimum memory usage threshold value is a percentage: is a number between 0.0 and 100.0.
     * 
     * @return the current minimum memory usage threshold
     */
    public double getMinMemoryUsageThreshold() {
        return this.minThreshold;
    }

    /**
     * Set the minimum memory usage threshold.
     * The set value must be a percentage: a number between 0.0 and 100.0.
     * 
     * @param minMemoryUsageThresholdValue must be a percentage value between 0.0 and 100.0.
     * @throw {@link IllegalArgumentException} if the specified value is outside of
     *        the [0.0 - 100.0] range (see {@link #verifyThresholdInRange}).
     */
    public void setMinMemoryUsageThreshold(double minMemoryUsageThresholdValue) {
        verifyThresholdInRange(minMemoryUsageThresholdValue);

        this.minThreshold = minMemoryUsageThresholdValue;
    }

    /**
     * Set the maximum memory usage threshold and the minimum memory usage threshold.
     * The value of the maximum memory usage threshold is set given by the <i>maxMemoryUsageThresholdPercent</i> parameter.
     * The value of the minimum memory usage threshold is set computing the difference between
     * <i>maxMemoryUsageThresholdPercent</i> and <i>maximumPercentDifference</i>.
     * The two specified values must be percentages.
     *
     * @param maxMemoryUsageThresholdPercent the percentage value representing the maximum memory usage threshold
     * @param maximumPercentDifference the percentage value representing the maximum percent difference between the maximum
     *  and minimum memory usage thresholds
     * @throw {@link IllegalArgumentException} if <i>maxMemoryUsageThresholdPercent</i> and/or
     *  <i>maximumPercentDifference</i> parameters are outside of the [0.0 - 100.0] range
     */
    public void setMemoryUsageThresholds(double maxMemoryUsageThresholdPercent, double maximumPercentDifference) {
        // The difference is checked before anything is set, so a bad difference leaves both
        // thresholds unchanged.
        verifyThresholdInRange(maximumPercentDifference);

        setMaxMemoryUsageThreshold(maxMemoryUsageThresholdPercent);

        // Example: max 90 and difference 10 give min 80; max 5 and difference 10 would go
        // negative, so min falls back to 0.
        if (maxMemoryUsageThresholdPercent > maximumPercentDifference) {
            setMinMemoryUsageThreshold(this.maxThreshold - maximumPercentDifference);
        } else {
            setMinMemoryUsageThreshold(DEFAULT_MINIMUM_THRESHOLD);
        }
    }

    /**
     * Register a listener for receiving memory usage events.
     * When memory usage exceeds the maximum threshold value the event will be fired off.
     * After the memory usage drops below minimum threshold an event will be fired off as well.
     * By default the upper threshold is 90% and lower threshold is 80%.
     * 
     * @param listener the event listener which will get the event
     * @return the result of {@link Collection#add} operation on the listener list
     */
    public boolean addMemoryWarningListener(MemoryWarningEventListener listener) {
        // The list is not synchronized, while the monitor thread iterates it; adding a listener
        // during monitoring may throw ConcurrentModificationException. Duplicates are allowed and
        // get each event twice.
        return this.listeners.add(listener);
    }

    /**
     * Start the memory usage listener.
     */
    public void start() {
        // Each call starts a new thread; calling it twice leaves the first thread running
        // alongside.
        this.monitorThread = new MonitorThread();
        this.running = true;
        this.monitorThread.start();
    }

    /**
     * Stop the memory usage monitoring.
     */
    public void stop() {
        // Interrupting wakes the thread from its sleep so it exits at once instead of after the
        // interval.
        if (this.running) {
            this.running = false;
            if (this.monitorThread != null) {
                this.monitorThread.interrupt();
            }
        }
    }

    /**
     * Verify that the specified threshold is a valid percentage, namely in range [0.0 - 100.0].
     * 
     * @param thresholdPercentValue the percentage value
     * @throw {@link IllegalArgumentException} if the specified value is outside of
     *        the [0.0 - 100.0] range
     */
    public void verifyThresholdInRange(double thresholdPercentValue) {
        if ((thresholdPercentValue < DEFAULT_MINIMUM_THRESHOLD)
                || (thresholdPercentValue > DEFAULT_MAXIMUM_THRESHOLD)) {
            throw new IllegalArgumentException("Illegal threshold value. It must be between "
                    + DEFAULT_MINIMUM_THRESHOLD + " and " + DEFAULT_MAXIMUM_THRESHOLD + ".");
        }
    }

    // Helper class
    // ---------------------------------------------
    class MonitorThread extends Thread {

        /**
         * The state is kept so each crossing is reported once, not on every check.
         */
        private AtomicBoolean thresholdExceeded = new AtomicBoolean(false);
        MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();

        @Override
        public void run() {
            while (running) {
                // now we go to sleep
                try {
                    // Sleeping comes first, so the first check happens one interval after start.
                    sleep(checkInterval);
                } catch (InterruptedException e) {
                    // interrupted: stop monitoring
                    return;
                }

                MemoryUsage usage = this.memoryBean.getHeapMemoryUsage();

                // MemoryUsage.getMax returns -1 when the maximum is undefined, which makes the
                // percentage negative, so no "over" event can fire then.
                long maxMemory = usage.getMax(); // max memory
                long usedMemory = usage.getUsed();

                // Example: 900 MB used of 1000 MB gives 90.0 percent.
                double percentUsedMem = usedMemory * 100.0 / maxMemory;

                // send "below-minimum" message
                if (this.thresholdExceeded.get()) {
                    // Only after an "over" event can a "below" event fire, once usage falls under
                    // the lower threshold.
                    if (percentUsedMem < getMinMemoryUsageThreshold()) {
                        this.thresholdExceeded.set(false);
                        for (MemoryWarningEventListener listener : listeners) {
                            HashMap parameters = new HashMap();
                            parameters.put(MemoryWarningEvent.USED_MEMORY, new Long(usedMemory));
                            parameters.put(MemoryWarningEvent.MAX_MEMORY, new Long(maxMemory));
                            // Listeners run on the monitor thread; a listener that throws ends
                            // monitoring.
                            listener.consumeEvent(new MemoryWarningEvent(this, MemoryWarningEvent.MemoryBelowThreshold, parameters));
                        }
                    }
                }

                // send "over-maximum" message
                if (!this.thresholdExceeded.get()) {
                    // Strictly greater: usage exactly at the threshold does not count as exceeded.
                    if (percentUsedMem > getMaxMemoryUsageThreshold()) {
                        this.thresholdExceeded.set(true);
                        logger.log(Level.INFO, "Memory usage exceded maximum threshold.", (Object[]) null);
                        for (MemoryWarningEventListener listener : listeners) {
                            HashMap parameters = new HashMap();
                            parameters.put(MemoryWarningEvent.USED_MEMORY, new Long(usedMemory));
                            parameters.put(MemoryWarningEvent.MAX_MEMORY, new Long(maxMemory));
                            listener.consumeEvent(new MemoryWarningEvent(this, MemoryWarningEvent.MemoryOverThreshold, parameters));
                        }
                    }
                }
            } // end: while run
        }
    } // end: class MonitorThread
}
