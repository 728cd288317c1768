package ro.soldetix.cm.keystore;

import java.util.EventObject;
import java.util.HashMap;

/**
 * MemoryWarningEvent class extends EventObject class.
 * It is used so to inform the registered listeners about memory usage.
 */
public class MemoryWarningEvent extends EventObject {

    private static final long serialVersionUID = -7694667225514295559L;
    /**
     * Event ids the listener compares getEventID against.
     */
    public static final int MemoryOverThreshold = 100;
    public static final int MemoryBelowThreshold = 101;
    /**
     * Keys in the parameter map; their values are Long byte counts.
     */
    public static final String MAX_MEMORY = "maxMemory";
    public static final String USED_MEMORY = "usedMemory";
    /** eventId it is used so the listener knows if the managed threshold was exceeded or not */
    private int eventId = 0;
    /** a set of pairs of values that keeps most of the information about the memory usage */
    private HashMap eventParameters = null;

    /**
	 * Constructor for the MemoryWarningEvent 
	 */
    public MemoryWarningEvent(Object source, int eventID, HashMap parameters) {
        // EventObject rejects a null source with IllegalArgumentException.
        super(source);
        this.eventId = eventID;
        // The map is kept as given, not copied.
        this.eventParameters = parameters;
    }

    /**
	 * Gets a set of pairs of values that keeps most of the information about the memory usage.
	 * @returns hashmap containing pairs of "usedMemory" to some long, and
	 * 	"maxMemory" to some long that represents the highest value 
	 * 	in bytes that the heap memory has.
	 */
    public HashMap getParameters() {
        return this.eventParameters;
    }

    /**
	 * Gets the eventId that can be used by the
	 * listener so that it knows if the managed threshold was exceeded or not
	 * @return an integer with the eventId
	 */
    public int getEventID() {
        return this.eventId;
    }
}
