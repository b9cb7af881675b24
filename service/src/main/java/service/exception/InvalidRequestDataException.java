package service.exception;

/**
 * Thrown when the data of a request is missing or has an invalid format.
 */
public class InvalidRequestDataException extends Exception {

	public InvalidRequestDataException(String message) {
		super(message);
	}
}
