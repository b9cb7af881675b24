/**
 * Plugin loader module, which needs the JDK compiler API to compile sources at runtime.
 */
module java.plugins {
	requires java.compiler;

	exports pluginloader;
}
