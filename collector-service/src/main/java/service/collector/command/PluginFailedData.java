package service.collector.command;

import java.net.URL;

/**
 * A database service that a command failed to reach or that refused the plugin, as the commands' success response lists it.
 */
public class PluginFailedData {

	private URL database;
	private String message;

	public PluginFailedData(URL database, String message) {
		this.database = database;
		this.message = message;
	}
}
