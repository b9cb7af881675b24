module collectorservice {
	requires service;
	requires org.eclipse.jetty.servlet;
	requires javax.servlet.api;
	requires java.xml;
	requires prices.and.currencies;
	requires org.slf4j;
	requires htmlunit;
	requires service.database;
	requires java.plugins;
	requires gson;
	requires product;
	requires java.logging;
	requires commons.logging;
	requires database.connector;

	exports service.collector;
	exports service.collector.api;
	exports service.collector.impl.pageproxy;
}
