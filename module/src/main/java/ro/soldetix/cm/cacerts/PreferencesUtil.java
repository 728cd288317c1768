/*
 * Lists the Java home directories that the Windows registry records under the local-machine root,
 * by calling registry methods of the platform Preferences class through reflection. The static
 * initializer looks those methods up once and stores them in shared static fields. Every later
 * call then uses them against the user or system preferences root. Each registry key is opened,
 * queried or enumerated, and then closed. createJVMList walks the JRE key path first and the JDK
 * key path second, and collects the "JavaHome" value of every version subkey it finds.
 */
package ro.soldetix.cm.cacerts;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

public class PreferencesUtil {

    private static final Logger logger = Logger.getLogger(PreferencesUtil.class.getName());


    /**
     * The trailing backslash lets a subkey name be appended directly, so "...Runtime Environment\"
     * plus "1.8" forms the full key path of that version.
     */
    private static String jdkKeyPath = "SOFTWARE\\JavaSoft\\Java Development Kit\\";
    private static String jreKeyPath = "SOFTWARE\\JavaSoft\\Java Runtime Environment\\";
    
    /**
     * Windows registry root keys.
     */
    public static final int HKEY_CURRENT_USER = -2147483647, HKEY_LOCAL_MACHINE = -2147483646;
    /**
     * Compared with the status code, which is the second element of the array returned by the
     * open-key call.
     */
    public static final int REG_SUCCESS = 0;      
    /**
     * Access mask passed to every open-key call.
     */
    private static final int KEY_READ = 0x20019;

    private static Preferences userRootPreferences = Preferences.userRoot();
    private static Preferences systemRootPreferences = Preferences.systemRoot();
    /**
     * The methods are looked up on the user root's runtime class, and the same Method objects are
     * later invoked on either root.
     */
    private static Class<? extends Preferences> preferencesClass = userRootPreferences.getClass();
    private static Method regOpenKeyMethod = null;
    private static Method regCloseKeyMethod = null;
    private static Method regQueryInfoKeyMethod = null;
    private static Method regEnumKeyExMethod = null;
    private static Method regQueryValueExMethod = null;
    
    // the registry natives of the Windows preferences implementation are reached through reflection
    static {
        // setAccessible must follow each lookup, or invoke would be refused on these non-public
        // methods.
        try {
            regOpenKeyMethod = preferencesClass.getDeclaredMethod("WindowsRegOpenKey", new Class[] { int.class, byte[].class, int.class } );
            regOpenKeyMethod.setAccessible(true);
            regCloseKeyMethod = preferencesClass.getDeclaredMethod("WindowsRegCloseKey", new Class[] { int.class } );
            regCloseKeyMethod.setAccessible(true);
            regQueryInfoKeyMethod = preferencesClass.getDeclaredMethod("WindowsRegQueryInfoKey1", new Class[] { int.class } );
            regQueryInfoKeyMethod.setAccessible(true);
            regEnumKeyExMethod = preferencesClass.getDeclaredMethod("WindowsRegEnumKeyEx", new Class[] { int.class, int.class, int.class } );
            regEnumKeyExMethod.setAccessible(true);
            regQueryValueExMethod = preferencesClass.getDeclaredMethod("WindowsRegQueryValueEx", new Class[] { int.class, byte[].class } );
            regQueryValueExMethod.setAccessible(true);
            
        } catch(Exception e) {
            // If the class lacks any of these methods, getDeclaredMethod throws, every field not
            // yet assigned stays null, and the exception is only logged.
            logger.log(Level.INFO, e.getMessage(), e);
        }                 
    }

    /** 
     * Utility classes should not have a public or default constructor. 
     */
    private PreferencesUtil() {}

    /**
     * Chooses the Preferences root that matches hkey; any value other than the two root constants
     * throws IllegalArgumentException. Returns null when the key cannot be opened.
     */
    private static List<String> listRegistrySubKeys(int hkey, String keyName)
                throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        
        if (hkey == HKEY_LOCAL_MACHINE)
            return PreferencesUtil.listSubKeys(systemRootPreferences, hkey, keyName);
        
        else if (hkey == HKEY_CURRENT_USER)
            return PreferencesUtil.listSubKeys(userRootPreferences, hkey, keyName);
        else
            throw new IllegalArgumentException("hkey=" + hkey);
    }
    
    private static List<String> listSubKeys(Preferences root, int hkey, String keyName)
        throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        List<String> results = new ArrayList<String>();            
        // The open call returns an int array: element 0 is the key handle and element 1 is the
        // status code.
        int[] retValue = (int[]) regOpenKeyMethod.invoke(root, 
            new Object[] { new Integer(hkey), PreferencesUtil.toNullTerminatedBytes(keyName), 
            new Integer(KEY_READ) });        
        if (retValue[1] != REG_SUCCESS) {
            // No handle was obtained here, so nothing needs closing.
            return null; // key not found
        }
        // count sub keys
        int[] keyInfo = (int[]) regQueryInfoKeyMethod.invoke(root, 
            new Object[] { new Integer(retValue[0])} );
        int numberOfSubKeys = keyInfo[0];
        // Element 0 of the info array is the subkey count and element 3 is the longest subkey name
        // length; the enumeration buffer gets one extra slot for the terminator.
        int maxSubKeyLength = keyInfo[3];
        for (int i = 0; i < numberOfSubKeys; i++) {
            byte[] subKeyName = (byte[]) regEnumKeyExMethod.invoke(root, 
                new Object[] { new Integer(retValue[0]), new Integer(i),
                new Integer(maxSubKeyLength + 1) });
            // trim strips the trailing zero byte, because String.trim removes characters at or
            // below the space character.
            results.add(new String(subKeyName).trim());
        }
        // Closed only after every subkey is enumerated, since each enumeration call uses the open
        // handle.
        regCloseKeyMethod.invoke(root, new Object[] { new Integer(retValue[0]) });
        return results;
    }

    /**
     * Narrows each char to its low 8 bits and appends a zero byte. For example, "AB" becomes {65,
     * 66, 0}, of length 3.
     */
    private static byte[] toNullTerminatedBytes(String str) {
        byte[] result = new byte[str.length() + 1];
        for (int i = 0; i < str.length(); i++)
            result[i] = (byte) str.charAt(i);
        result[str.length()] = 0;
        return result;
    }    
  
    /**
     * Same root dispatch as listRegistrySubKeys; an unknown hkey throws IllegalArgumentException.
     */
    private static String readRegistryString(int hkey, String keyName, String value)
        throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {

        if (hkey == HKEY_LOCAL_MACHINE)
            return PreferencesUtil.readStringValue(systemRootPreferences, hkey, keyName, value);
        
        else if (hkey == HKEY_CURRENT_USER)
            return PreferencesUtil.readStringValue(userRootPreferences, hkey, keyName, value);
        
        else
            throw new IllegalArgumentException("hkey=" + hkey);
    }

    /**
     * Returns null when the key cannot be opened or when the value query returns null; otherwise
     * returns the value bytes as a trimmed string.
     */
    private static String readStringValue(Preferences root, int hkey, String keyName, String value)
            throws IllegalArgumentException, IllegalAccessException, InvocationTargetException { 
        
        int[] retValue = (int[]) regOpenKeyMethod.invoke(root, 
            new Object[] { new Integer(hkey), PreferencesUtil.toNullTerminatedBytes(keyName), 
            new Integer(KEY_READ) });
        if (retValue[1] != REG_SUCCESS) {
            return null;        
        }

        byte[] valb = (byte[]) regQueryValueExMethod.invoke(root, 
            new Object[] { new Integer(retValue[0]), PreferencesUtil.toNullTerminatedBytes(value) });
        
        // The handle is released before the bytes are converted, so a successful open always
        // reaches this close.
        regCloseKeyMethod.invoke(root, new Object[] { new Integer(retValue[0]) } );
        
        return (valb != null ? new String(valb).trim() : null); 
    }

    /**
     * Entries come from JRE subkeys first, then from JDK subkeys. An entry can be null when a
     * version key has no readable JavaHome. The list is empty when neither path exists.
     */
    public static List<String> createJVMList() 
            throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        
        List<String> jvmList = new ArrayList<String>();
        
        List<String> jreVersionKeys = listRegistrySubKeys(PreferencesUtil.HKEY_LOCAL_MACHINE, jreKeyPath);        
        if (jreVersionKeys != null)
            for(String jreVersionKey : jreVersionKeys)
                jvmList.add(readRegistryString(PreferencesUtil.HKEY_LOCAL_MACHINE, jreKeyPath + jreVersionKey, "JavaHome"));
            
        List<String> jdkVersionKeys = listRegistrySubKeys(PreferencesUtil.HKEY_LOCAL_MACHINE, jdkKeyPath);
        if (jdkVersionKeys != null)
            for(String jdkVersionKey : jdkVersionKeys) 
                jvmList.add(readRegistryString(PreferencesUtil.HKEY_LOCAL_MACHINE, jdkKeyPath + jdkVersionKey, "JavaHome"));
        
        return jvmList;
    }
    
}
