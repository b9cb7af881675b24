/*
 * Shared helpers for the collector command servlets. They echo the request's origin for
 * cross-origin access, refuse work when the collector role is off, compile submitted plugin source
 * into a CollectorPlugin, and write JSON success or plain-text error responses. Refusals surface
 * as unchecked exceptions from the collector exception package, so callers decide how to answer.
 */
package service.collector.command;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.Set;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import pluginloader.PluginLoader;

import service.collector.CollectorService;
import service.collector.api.CollectorPlugin;
import service.collector.exception.CollectorRoleNotActivatedException;
import service.collector.exception.InvalidPluginException;

/**
 * Base of the collector commands.
 */
public abstract class AbstractCollectorCommand extends HttpServlet {

	protected void setAccessControlAllowOriginHeader(HttpServletRequest req, HttpServletResponse resp) {
		String origin = req.getHeader("Origin");
		// Echoes the caller's Origin instead of a fixed value, and requests without an Origin
		// header get the wildcard.
		resp.setHeader("Access-Control-Allow-Origin", origin == null ? "*" : origin);
	}

	protected void checkCollectorRoleActivated() {
		if (!CollectorService.isCollectorRoleActivated()) {
			// Unchecked, so it passes through servlet methods without a throws clause.
			throw new CollectorRoleNotActivatedException("The collector role is not activated");
		}
	}

	protected CollectorPlugin compilePlugin(String code) {
		try {
			// Each call compiles into its own class loader, so two submissions with the same class
			// name do not clash.
			return new PluginLoader().load(code, CollectorPlugin.class);
		} catch (PluginLoader.LoadingException exception) {
			// Keeps the loader's message, which includes the compiler diagnostics, as the text the
			// caller sees.
			throw new InvalidPluginException(exception.getMessage());
		}
	}

	protected void sendSuccessResponse(HttpServletResponse resp, Set<PluginFailedData> failedData) throws IOException {
		resp.setStatus(200);
		resp.setContentType("application/json");
		// The body is the JSON array of databases that failed, and an empty set gives "[]", as the
		// add test expects.
		resp.getWriter().print(new Gson().toJson(failedData));
	}

	protected void displayError(HttpServletResponse resp, int status, String message) throws IOException {
		resp.setStatus(status);
		resp.setContentType("text/plain");
		resp.getWriter().print(message);
	}
}
