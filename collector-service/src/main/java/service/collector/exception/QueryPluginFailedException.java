package service.collector.exception;

/**
 * Thrown when querying the plugins fails.
 */
public class QueryPluginFailedException extends RuntimeException {

	public QueryPluginFailedException(String message) {
		super(message);
	}
}
