package service.collector.exception;

/**
 * Thrown when the collector role is not activated.
 */
public class CollectorRoleNotActivatedException extends RuntimeException {

	public CollectorRoleNotActivatedException(String message) {
		super(message);
	}
}
