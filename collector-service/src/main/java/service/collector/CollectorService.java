/*
 * Starts an embedded Jetty server from a properties file and keeps shared state in static fields:
 * the database service endpoints, whether the collector role is on, and a name-keyed map of loaded
 * plugins. start must run before the getters give meaningful values, because it replaces the
 * endpoint list and sets the role flag. Calling start again, as the tests do, overwrites both for
 * every command. The four command servlets are mapped under /command/collector/, and the commands
 * read the role flag through isCollectorRoleActivated.
 */
package service.collector;

import java.io.FileReader;
import java.io.Reader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;

import service.collector.api.CollectorPlugin;
import service.collector.command.AddCollectorPlugin;
import service.collector.command.DeleteCollectorPlugin;
import service.collector.command.QueryCollectorPlugins;
import service.collector.command.UpdateCollectorPlugin;

/**
 * The collector service: reads its settings, keeps the collector plugins and serves the collector commands.
 */
public class CollectorService {

	/**
	 * start replaces this list as a whole rather than changing it, and it stays empty until start
	 * runs.
	 */
	private static Collection<URL> databaseEndpoints = new ArrayList<>();
	private static boolean collectorRoleActivated;
	/**
	 * Keyed by plugin name, so adding a second plugin with the same name replaces the first. The
	 * map is synchronized because Jetty may serve requests on several threads.
	 */
	private static final Map<String, CollectorPlugin> collectorPlugins = Collections.synchronizedMap(new HashMap<>());

	/**
	 * Starts the service with the settings file whose path is the only argument.
	 */
	public static void main(String[] args) throws Exception {
		// join blocks the main thread until the server stops. A missing argument throws
		// ArrayIndexOutOfBoundsException.
		start(args[0]).join();
	}

	/**
	 * Reads the settings (port, database.endpoints, collector.role) and starts serving the commands.
	 */
	public static Server start(String settingsPath) throws Exception {
		Properties settings = new Properties();
		try (Reader reader = new FileReader(settingsPath)) {
			settings.load(reader);
		}
		List<URL> endpoints = new ArrayList<>();
		for (String endpoint : settings.getProperty("database.endpoints", "").split("[,\\s]+")) {
			if (!endpoint.isEmpty()) {
				// A malformed entry throws MalformedURLException, and start fails before any
				// server is created.
				endpoints.add(new URL(endpoint));
			}
		}
		databaseEndpoints = endpoints;
		// Any value other than "true" (case ignored), including a missing key, leaves the role
		// off.
		collectorRoleActivated = Boolean.parseBoolean(settings.getProperty("collector.role"));

		ServletContextHandler handler = new ServletContextHandler();
		handler.addServlet(AddCollectorPlugin.class, "/command/collector/add");
		handler.addServlet(DeleteCollectorPlugin.class, "/command/collector/delete");
		handler.addServlet(QueryCollectorPlugins.class, "/command/collector/query");
		handler.addServlet(UpdateCollectorPlugin.class, "/command/collector/update");
		// Port 0 lets the system choose a free port, which the tests read back from the connector.
		// A missing port property makes parseInt throw NumberFormatException.
		Server server = new Server(Integer.parseInt(settings.getProperty("port")));
		server.setHandler(handler);
		// start returns once the server is listening, and the caller owns the server and must stop
		// it.
		server.start();
		return server;
	}

	public static Collection<URL> getDatabaseEndpoints() {
		return databaseEndpoints;
	}

	public static boolean isCollectorRoleActivated() {
		return collectorRoleActivated;
	}

	public static void addCollectorPlugin(CollectorPlugin plugin) {
		collectorPlugins.put(plugin.getName(), plugin);
	}

	public static void removeCollectorPlugin(String name) {
		collectorPlugins.remove(name);
	}

	/**
	 * Removing before adding keeps the new plugin when it has the same name as the old one. If the
	 * old name is absent, this acts as a plain add.
	 */
	public static void updateCollectorPlugin(String oldName, CollectorPlugin plugin) {
		collectorPlugins.remove(oldName);
		addCollectorPlugin(plugin);
	}
}
