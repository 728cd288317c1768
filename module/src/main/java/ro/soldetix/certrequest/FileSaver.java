package ro.soldetix.certrequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Writes a file through a temporary file next to it, so the target may be the input that is
 * still being read. {@link #finish()} moves an existing target aside as a backup and puts the
 * new content in its place; {@link #deleteBackup()} drops that backup.
 */
public class FileSaver {

	private final File target;

	private File tempFile;

	private File backupFile;

	/**
	 * Remembers the target; nothing is written yet.
	 */
	public FileSaver(File target) {
		// Made absolute so getParentFile is never null for a bare file name; otherwise the
		// temporary file would go to the system temp directory.
		this.target = target.getAbsoluteFile();
	}

	/**
	 * @return a stream to a temporary file in the target's directory
	 */
	public OutputStream getOutputStream() throws IOException {
		// The temporary file goes in the target's directory, so the final move stays on one file
		// system. Each call creates a new temporary file and forgets the previous one.
		tempFile = File.createTempFile(target.getName(), ".tmp", target.getParentFile());
		return new FileOutputStream(tempFile);
	}

	/**
	 * Called after the stream is closed: the existing target becomes the backup and the
	 * temporary file becomes the target.
	 */
	public void finish() throws IOException {
		// Nothing was written, so the target stays untouched and no backup is made.
		if (tempFile == null || !tempFile.exists()) {
			return;
		}
		if (target.exists()) {
			// createTempFile gives the backup a unique name; the move then replaces the empty file
			// it creates.
			backupFile = File.createTempFile(target.getName(), ".bak", target.getParentFile());
			Files.move(target.toPath(), backupFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		// If this move fails, the old content remains in the backup file.
		Files.move(tempFile.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		// Cleared so that a second finish does nothing.
		tempFile = null;
	}

	/**
	 * Deletes the backup that {@link #finish()} made, if any.
	 */
	public void deleteBackup() {
		if (backupFile != null) {
			// The result of delete is ignored; a backup that cannot be deleted just stays.
			backupFile.delete();
			backupFile = null;
		}
	}
}
