package ro.soldetix.lm.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import ro.soldetix.lm.common.exceptions.LicensingException;

/**
 * The security table: a file with the install and verify dates of the licence. Entries are
 * gathered in memory and written together; the file is read as it is on disk.
 */
class SecurityTable {

    private final File file;

    private final Hashtable<Object, Object> entries = new Hashtable<Object, Object>();

    SecurityTable(String product, String location, String alternateName, String storageTag) {
        // The file is alternateName inside the location directory.
        this.file = new File(location, alternateName);
    }

    String getFilePath() {
        return file.getPath();
    }

    void reset() {
        entries.clear();
    }

    /**
     * @return false if the entry is already there.
     */
    boolean addEntry(String key, String value) {
        // An existing key is never overwritten; remove it first to change its value.
        if (entries.containsKey(key)) {
            return false;
        }
        entries.put(key, value);
        return true;
    }

    /**
     * @return false if there is no such entry.
     */
    boolean removeEntry(String key) {
        // Hashtable holds no null values, so null here means the key was absent.
        return entries.remove(key) != null;
    }

    /**
     * @return true if the file exists and holds every entry now in memory.
     */
    boolean hasSecurityData() {
        Hashtable<?, ?> data = readData();
        // Only keys are compared, so values on disk may differ from those in memory. With no
        // entries in memory, any readable file gives true.
        return data != null && data.keySet().containsAll(entries.keySet());
    }

    /**
     * @return true if the file holds an install date.
     */
    boolean hasInstallData() {
        Hashtable<?, ?> data = readData();
        if (data == null) {
            return false;
        }
        Object installDate = data.get(LicensingClient.INSTALL_DATE_KEY);
        return installDate != null && installDate.toString().length() > 0;
    }

    /**
     * @return the entries of the file, or null if it is missing or cannot be read.
     */
    Hashtable readData() {
        // A missing path or a directory gives null, the same as an unreadable file.
        if (!file.isFile()) {
            return null;
        }
        Properties data = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            data.load(in);
        } catch (IOException ex) {
            return null;
        }
        return new Hashtable<Object, Object>(data);
    }

    void setData(Hashtable data) {
        entries.clear();
        // The entries are cleared first, so a null table leaves them empty and then throws.
        entries.putAll((Map<?, ?>) data);
    }

    void write() throws LicensingException {
        Properties data = new Properties();
        data.putAll(entries);
        // The absolute form gives a bare file name a parent directory that can be created.
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            // The result of mkdirs is not checked; if the directory is missing, the open below
            // fails and is reported as a LicensingException.
            parent.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            // The whole file is replaced by the in-memory entries, so keys that are only on disk
            // are lost.
            data.store(out, null);
        } catch (IOException ex) {
            throw new LicensingException("The security information cannot be written. Please check the current user rights.", ex,
                    101, "ERROR_INSTALL_CHECK_USER_READ_RIGHTS");
        }
    }

    boolean delete() {
        // false if the file was missing or could not be deleted.
        return file.delete();
    }
}
