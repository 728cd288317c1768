package ro.soldetix.lm.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Utilitati pentru managementul de file-urilor.
 */
public final class FileUtils {
    /**
     * Constructor privat.
     */
    private FileUtils() {
    }

    /**
     * Copie un fisier.
     * 
     * @param fromFileName Sursa fisierului.
     * @param toFileName Destinatia fisierului.
     * @return boolean daca operatia se realizeaza cu succes.
     */
    public static boolean copyFile(final String fromFileName, final String toFileName) {
        boolean result = true;
        FileChannel src = null;
        FileChannel dest = null;

        try {
            final FileInputStream sourceStream = new FileInputStream(fromFileName);
            src = sourceStream.getChannel();
            // The destination is created or truncated before the copy. If the copy then fails, a
            // partial or empty file remains.
            final FileOutputStream destinationStream = new FileOutputStream(toFileName);
            dest = destinationStream.getChannel();

            // transfer
            src.transferTo(0, src.size(), dest);
        } catch (final FileNotFoundException e) {
            result = false;
        } catch (final IOException e) {
            result = false;
        } finally {
            try {
                if (src != null) {
                    src.close();
                }
            } catch (final IOException e) {
                // do nothing.
            }

            try {
                if (dest != null) {
                    dest.close();
                }
            } catch (final IOException e) {
                // do nothing.
            }
        }
        return result;
    }

    /**
     * Returns Stringul unui nume de fisier temporar.
     * 
     * @param path path-ul to the physical file
     * @return String numele fisierului temporar, sau null.
     */
    public static String createTempFileName(final String path) {
        String tempFileName = null;
        File file = null;
        String shortName = null;
        String filePath = "";
        int pos = -1;

        int filePostfix = 0;
        boolean fileExists = true;
        File newFile = null;

        // check params
        if ((path == null) || (path.trim().length() == 0)) {
            return null;
        }

        // does the file exists?
        file = new File(path);
        if (!file.exists() || !file.isFile()) {
            return null;
        }

        // construct the new name
        pos = path.lastIndexOf(File.separator);
        if (pos >= 0) {
            filePath = path.substring(0, pos + 1);
            shortName = path.substring(pos + 1);
        } else {
            shortName = path;
        }

        // construct the tempfile name
        tempFileName = filePath + shortName + "." + TEMP_SUFFIX;
        newFile = new File(tempFileName);
        fileExists = newFile.exists();

        // iterate to find another name
        while ((fileExists) && (filePostfix < FileUtils.MAX_TEMP_ATTEMPTS)) {
            filePostfix++;
            tempFileName = filePath + shortName + "-" + filePostfix + "." + TEMP_SUFFIX;
            newFile = new File(tempFileName);
            fileExists = newFile.exists();
        }
        if (!fileExists) {
            return tempFileName;
        } else {
            return null;
        }

    }

    /**
     * Testeaza daca fisierele se gasesc in folder.
     * 
     * @param path path-ul to folder
     * @param filePrefix file name prefix
     * @param fileSuffix file name suffix
     * @return boolean true daca exista fisiere.
     */
    public static boolean hasMatchingFile(final String path, final String filePrefix, final String fileSuffix) {
        final File folder = new File(path);
        String[] listResult = null;
        File file = null;

        // list the result
        listResult = folder.list(new FilenameFilter() {
            public boolean accept(final File dir, final String name) {
                // verify prefix
                if ((filePrefix != null) && (name.indexOf(filePrefix) != 0)) {
                    return false;
                }

                // verify postfix
                if ((fileSuffix != null) && (fileSuffix.length() > 0)) {
                    // The suffix is matched with a leading dot, so "tmp" matches "a.tmp" but not
                    // "atmp".
                    if (name.endsWith("." + fileSuffix)) {
                        return true;
                    }
                    return false;
                }

                return true;
            }
        });

        // check for valid file
        if (listResult == null) {
            return false;
        }

        for (int i = 0; i < listResult.length; i++) {
            file = new File(path + File.separator + listResult[i]);
            // Matching subdirectories are ignored. Only regular files make this return true.
            if (file.exists() && file.isFile()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Sterge fisierul.
     * 
     * @param fileName fisierul file name
     * @return boolean true daca operatia are succes
     */
    public static boolean deleteFile(final String fileName) {
        if (fileName == null) {
            return false;
        }

        final File file = new File(fileName);
        return file.delete();
    }

    /**
     * Sterge continutul unui folder.
     * 
     * @param folder folder-ul
     * @param recursive true daca se sterg fisierele si folderele; altfel doar folderele goale.
     * @return int numarul de elemente sterse
     */
    public static int deleteFiles(final String folder, final boolean recursive) {
        final File folderFile = new File(folder);
        int result = 0;

        if (!folderFile.exists() || !folderFile.isDirectory()) {
            return result;
        }

        // make the file list
        final java.util.List<File> newList = new ArrayList<File>();

        // process the list
        FileUtils.collectFiles(folderFile, newList, recursive);

        // delete the files
        for (final File element : newList) {
            // The count covers only the deletes that succeed. A folder whose delete fails stays on
            // disk without stopping the loop.
            if (element.delete()) {
                result++;
            }
        }

        return result;
    }

    /**
     * Colecteaza fisiere si foldere, recursiv.
     * 
     * @param folder folder-ul
     * @param files lista de fisiere
     * @param recursive true daca se colecteaza fisierele si toate folderele; altfel doar folderele goale.
     * @return boolean true daca folderul nu contine fisiere
     */
    private static boolean collectFiles(final File folder, final java.util.List<File> files, final boolean recursive) {
        File[] folderFiles = null;
        java.util.List<File> fileList = null;
        boolean result = false;
        boolean subresult = false;

        // make the subfile list
        folderFiles = folder.listFiles();
        // listFiles returns null for an unreadable directory, which is then skipped.
        if (folderFiles == null) {
            return false;
        }
        fileList = Arrays.asList(folderFiles);

        // do the loop
        if (fileList.size() == 0) {
            result = true;
        } else {
            result = true;
            for (final File file : fileList) {
                if (file.isFile()) {
                    if (recursive) {
                        files.add(file);
                    }
                    result = false;
                } else {
                    subresult = FileUtils.collectFiles(file, files, recursive);
                    if (!subresult) {
                        result = false;
                    }
                }
            }
        }

        // check folder
        if (result || recursive) {
            files.add(folder);
        }

        return result;
    }

    /**
     * Maxim numarul de incercari pentru a avea nume de tempfile.
     */
    private static final int MAX_TEMP_ATTEMPTS = 999999;

    /**
     * Sufixul de tempfile.
     */
    private static final String TEMP_SUFFIX = "tmp";
}
