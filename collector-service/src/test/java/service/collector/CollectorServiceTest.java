/*
 * Tests the four collector commands end to end. A Python database service script is started once
 * as a separate process on a free port, and before each test a fresh collector service is started
 * from a temporary properties file that points at it. Requests go over HTTP through HtmlUnit with
 * an Origin header and a JSON body, and responses are parsed with Gson. Tests that need other
 * endpoints or the role off restart the service through start, which stops the previous instance,
 * and the after-each hook stops whichever instance is current.
 */
package service.collector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gargoylesoftware.htmlunit.HttpMethod;
import com.gargoylesoftware.htmlunit.WebClient;
import com.gargoylesoftware.htmlunit.WebRequest;
import com.gargoylesoftware.htmlunit.WebResponse;
import com.google.gson.Gson;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import service.collector.command.QueryCollectorPlugins;

/**
 * The four commands of the running service, with the stand-in database service in stubs/.
 */
class CollectorServiceTest {

	/**
	 * Shared by all tests and killed once in stopDatabaseService.
	 */
	private static Process databaseService;
	private static String databaseEndpoint;
	/**
	 * Replaced on each start call, and the earlier instance is stopped first.
	 */
	private Server service;

	@BeforeAll
	static void startDatabaseService() throws Exception {
		int port = freePort();
		// The script path is relative to the module directory, one level up, and the script's
		// output goes to the test's console.
		databaseService = new ProcessBuilder("python3", "../stubs/database_service.py", String.valueOf(port)).inheritIO().start();
		databaseEndpoint = "http://localhost:" + port + "/";
		// Makes up to 51 connection attempts 100 ms apart, about five seconds in all, until the
		// script accepts connections. The last failure is rethrown.
		for (int attempt = 0; ; attempt++) {
			try (Socket socket = new Socket("localhost", port)) {
				return;
			} catch (IOException exception) {
				if (attempt == 50) {
					throw exception;
				}
				Thread.sleep(100);
			}
		}
	}

	@AfterAll
	static void stopDatabaseService() {
		databaseService.destroy();
	}

	@BeforeEach
	void startService() throws Exception {
		start(true, databaseEndpoint);
	}

	@AfterEach
	void stopService() throws Exception {
		service.stop();
	}

	@Test
	void addStoresThePlugin() throws Exception {
		WebResponse response = send(HttpMethod.PUT, "add", Map.of("code", plugin("added", null)));
		assertEquals(200, response.getStatusCode());
		assertEquals("[]", response.getContentAsString());
		// A plugin with no description is listed with an empty description string.
		assertTrue(query("").getPluginInfos().contains(Map.of("name", "added", "description", "")));
	}

	@Test
	void queryListsThePluginsAndTheCodeOfThoseThatMatch() throws Exception {
		send(HttpMethod.PUT, "add", Map.of("code", plugin("alpha", "the first")));
		send(HttpMethod.PUT, "add", Map.of("code", plugin("beta", null)));
		// code_for decodes to alp.+, and only alpha's source comes back, although both plugins are
		// listed.
		QueryCollectorPlugins.Response response = query("?code_for=alp.%2B");
		assertTrue(response.getPluginInfos().containsAll(List.of(Map.of("name", "alpha", "description", "the first"), Map.of("name", "beta", "description", ""))));
		assertEquals(Map.of("alpha", plugin("alpha", "the first")), response.getPluginSourceCodes());
	}

	@Test
	void updateReplacesThePlugin() throws Exception {
		send(HttpMethod.PUT, "add", Map.of("code", plugin("outdated", null)));
		assertEquals(200, send(HttpMethod.POST, "update", Map.of("oldName", "outdated", "newCode", plugin("updated", null))).getStatusCode());
		List<String> names = names();
		assertTrue(names.contains("updated"));
		assertFalse(names.contains("outdated"));
	}

	@Test
	void failingDatabaseServicesAreListedAndTheOthersStillServed() throws Exception {
		// Three endpoints: a closed port, a path the database service does not serve, and the
		// working one. The first two are each reported, so the failure list has two entries.
		start(true, "http://localhost:" + freePort() + "/, " + databaseEndpoint + "missing/, " + databaseEndpoint);
		assertEquals(2, new Gson().fromJson(send(HttpMethod.PUT, "add", Map.of("code", plugin("spread", null))).getContentAsString(), List.class).size());
		assertEquals(2, new Gson().fromJson(send(HttpMethod.POST, "update", Map.of("oldName", "spread", "newCode", plugin("respread", null))).getContentAsString(), List.class).size());
		// Reconnects to the working database alone to check that the update reached it despite the
		// two failures.
		start(true, databaseEndpoint);
		assertTrue(names().contains("respread"));
	}

	@Test
	void deleteRemovesThePlugin() throws Exception {
		send(HttpMethod.PUT, "add", Map.of("code", plugin("deleted", null)));
		assertEquals(200, send(HttpMethod.POST, "delete", Map.of("name", "deleted")).getStatusCode());
		assertFalse(names().contains("deleted"));
	}

	@Test
	void preflightAllowsTheMethodAndTheOrigin() throws Exception {
		WebResponse add = send(HttpMethod.OPTIONS, "add", null);
		assertEquals("PUT", add.getResponseHeaderValue("Access-Control-Allow-Methods"));
		// The Origin header that send sets comes back unchanged.
		assertEquals("http://client.test", add.getResponseHeaderValue("Access-Control-Allow-Origin"));
		assertEquals("POST", send(HttpMethod.OPTIONS, "delete", null).getResponseHeaderValue("Access-Control-Allow-Methods"));
	}

	@Test
	void errorsAreAnsweredWithTheirStatus() throws Exception {
		// A request with no body at all is answered 400.
		assertEquals(400, send(HttpMethod.PUT, "add", null).getStatusCode());
		WebResponse invalidPlugin = send(HttpMethod.PUT, "add", Map.of("code", "public class Broken {"));
		assertEquals(400, invalidPlugin.getStatusCode());
		assertTrue(invalidPlugin.getContentAsString().contains("does not compile"));

		// An endpoint that fails makes query answer 500. With the role off, query answers 501 even
		// though the database works.
		start(true, databaseEndpoint + "missing/");
		assertEquals(500, send(HttpMethod.GET, "query", null).getStatusCode());
		start(false, databaseEndpoint);
		assertEquals(501, send(HttpMethod.GET, "query", null).getStatusCode());
	}

	private void start(boolean collectorRole, String endpoint) throws Exception {
		if (service != null) {
			service.stop();
		}
		Path settings = Files.createTempFile("collector", ".properties");
		// port=0 lets the server pick a free port. The endpoint string goes in unchanged, so it
		// may list several URLs.
		Files.writeString(settings, String.format("port=0%ndatabase.endpoints=%s%ncollector.role=%s%n", endpoint, collectorRole));
		service = CollectorService.start(settings.toString());
	}

	private WebResponse send(HttpMethod method, String command, Map<String, String> body) throws IOException {
		// Reads the port actually bound, since the settings asked for port 0.
		int port = ((ServerConnector) service.getConnectors()[0]).getLocalPort();
		WebRequest request = new WebRequest(new URL("http://localhost:" + port + "/command/collector/" + command), method);
		request.setAdditionalHeader("Origin", "http://client.test");
		if (body != null) {
			request.setRequestBody(new Gson().toJson(body));
		}
		WebClient client = new WebClient();
		// Error statuses come back as responses instead of being thrown, so tests can assert 400,
		// 500 and 501.
		client.getOptions().setThrowExceptionOnFailingStatusCode(false);
		return client.getPage(request).getWebResponse();
	}

	private QueryCollectorPlugins.Response query(String parameters) throws IOException {
		return new Gson().fromJson(send(HttpMethod.GET, "query" + parameters, null).getContentAsString(), QueryCollectorPlugins.Response.class);
	}

	private List<String> names() throws IOException {
		return query("").getPluginInfos().stream().map(info -> info.get("name")).collect(Collectors.toList());
	}

	/**
	 * Builds source whose getName returns the given name. A null description becomes the literal
	 * null inside Optional.ofNullable, giving an empty Optional; otherwise it becomes a quoted
	 * string literal. Every generated class is named Plugin, so plugins differ only in the strings
	 * they return.
	 */
	private static String plugin(String name, String description) {
		return String.format("public class Plugin implements service.collector.api.CollectorPlugin { public String getName() { return \"%s\"; } "
				+ "public java.util.Optional<String> getDescription() { return java.util.Optional.ofNullable(%s); } }", name, description == null ? null : '"' + description + '"');
	}

	private static int freePort() throws IOException {
		// Binding port 0 and closing at once yields a port that was free a moment ago, though
		// another process could take it before use.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}
