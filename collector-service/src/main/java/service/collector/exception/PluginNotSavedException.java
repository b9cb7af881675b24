package service.collector.exception;

/**
 * Thrown when a database service does not save a plugin change.
 */
public class PluginNotSavedException extends RuntimeException {

	public PluginNotSavedException(String message) {
		super(message);
	}
}
