package service.collector.exception;

/**
 * Thrown when adding a plugin fails.
 */
public class AddPluginFailedException extends RuntimeException {

	public AddPluginFailedException(String message) {
		super(message);
	}
}
