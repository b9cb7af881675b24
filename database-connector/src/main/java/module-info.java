/**
 * Exposes the table, column and constraint interfaces of the connector API.
 */
module database.connector {
	exports api;
	exports api.sql;
	exports api.sql.constraint;
}
