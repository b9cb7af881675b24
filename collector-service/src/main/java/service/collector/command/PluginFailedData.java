package service.collector.command;

/**
 * A plugin that a command failed to handle, as the commands' success response lists it.
 */
public class PluginFailedData {
}
