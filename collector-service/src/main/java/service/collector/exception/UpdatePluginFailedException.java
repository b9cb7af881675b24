package service.collector.exception;

/**
 * Thrown when updating a plugin fails.
 */
public class UpdatePluginFailedException extends RuntimeException {

	public UpdatePluginFailedException(String message) {
		super(message);
	}
}
