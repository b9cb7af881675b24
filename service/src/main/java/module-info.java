/**
 * Exposes the shared exception types of the services.
 */
module service {
	exports service.exception;
}
