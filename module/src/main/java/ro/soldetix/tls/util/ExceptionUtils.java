package ro.soldetix.tls.util;

public class ExceptionUtils {

	/**
	 * Protected constructor.
	 */
	protected ExceptionUtils() {
	}

	/**
	 * Retrieve the root cause of an exception.
	 *
	 * @param exception - exception for which we want to retrieve the root cause
	 * @return <b>String</b> - string containing root cause represented block
	 *         as a message or <b>null</b> if one is not found.
	 */
	public static String getRootCauseMessage(Exception exception) {

		// Stays null when the innermost cause has no message of its own.
		String rootCause = null;

		if (exception == null) {
			return null;
		}

		// The chain is walked from the first cause, so the top exception's message is used only
		// when it has no cause.
		Throwable currException = exception.getCause();

		if (currException == null) {
			return exception.getMessage();
		}

		do {
			if (currException != null) {

				// Only the innermost throwable, the one without a cause, supplies the returned
				// message.
				if (currException.getCause() == null) {
					rootCause = currException.getMessage();
				}

				currException = currException.getCause();
			}

		} while (currException != null);

		return rootCause;
	}
}
