/**
 * Declares the collector service module: it needs Jetty, the servlet API, Gson and the plugin
 * loader, and exports the service and its plugin API.
 */
module collectorservice {
	requires service;
	requires org.eclipse.jetty.servlet;
	requires org.eclipse.jetty.server;
	requires javax.servlet.api;
	requires java.xml;
	requires org.slf4j;
	requires htmlunit;
	requires service.database;
	requires java.plugins;
	requires gson;
	requires java.logging;
	requires commons.logging;
	requires database.connector;

	exports service.collector;
	exports service.collector.api;
}
