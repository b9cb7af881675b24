package service.collector.exception;

/**
 * Thrown when the code of a plugin cannot be loaded.
 */
public class InvalidPluginException extends RuntimeException {

	public InvalidPluginException(String message) {
		super(message);
	}
}
