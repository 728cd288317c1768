package ro.soldetix.tls.util;

import java.io.IOException;

/**
 * Generic status listener.
 */
public abstract class StatusListener {

	/**
	 * Triggered on output message.
	 *
	 * @param message - message to output.
	 */
	public abstract void onMessage(String message);

	/**
	 * Triggered on I/O error.
	 *
	 * @param ex - I/O error exception.
	 */
	public abstract void onIoError(IOException ex);

	/**
	 * Triggered on warning.
	 *
	 * @param warn - warning message.
	 */
	public abstract void onWarning(String warn);
}
