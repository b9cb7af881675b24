package service.collector.exception;

/**
 * Thrown when the URL of a database service is invalid.
 */
public class InvalidURLException extends RuntimeException {

	public InvalidURLException(String message) {
		super(message);
	}
}
