/**
 * Exposes the request and response data classes of the database service commands.
 */
module service.database {
	exports service.database.request;
	exports service.database.response;
}
