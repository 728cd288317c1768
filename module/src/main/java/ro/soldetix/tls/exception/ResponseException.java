package ro.soldetix.tls.exception;

public class ResponseException extends Exception {

	private static final long serialVersionUID = 1L;
	
	public ResponseException(String message) {
		super(message);
	}
	
	public ResponseException(String message, Throwable cause) {
		// The cause is passed to the superclass, so getCause() returns it for exceptions
		// built here.
		super(message, cause);
	}
}
