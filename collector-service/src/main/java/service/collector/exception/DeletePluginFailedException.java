package service.collector.exception;

/**
 * Thrown when deleting a plugin fails.
 */
public class DeletePluginFailedException extends RuntimeException {

	public DeletePluginFailedException(String message) {
		super(message);
	}
}
