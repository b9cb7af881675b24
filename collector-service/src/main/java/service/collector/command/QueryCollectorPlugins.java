/*
 * Handles a GET that lists the collector plugins held by every known database endpoint. Each
 * endpoint is queried for the plugin table. Every code column value in the returned rows is
 * compiled with the plugin loader to read its name and description. Those pairs are appended to
 * one list shared across all endpoints. Plugins whose names fully match the optional code_for
 * pattern also have their source returned, keyed by name. A failing status, a transport error or a
 * row that will not compile aborts the whole request with a 500, through unchecked exceptions
 * thrown out of the nested forEach calls.
 */
package service.collector.command;

import com.gargoylesoftware.htmlunit.HttpMethod;
import com.gargoylesoftware.htmlunit.Page;
import com.gargoylesoftware.htmlunit.WebClient;
import com.gargoylesoftware.htmlunit.WebRequest;
import com.gargoylesoftware.htmlunit.WebResponse;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import pluginloader.PluginLoader;

import service.collector.CollectorService;
import service.collector.api.CollectorPlugin;
import service.collector.database.CollectorPluginTable;
import service.collector.exception.CollectorRoleNotActivatedException;
import service.collector.exception.InvalidURLException;
import service.collector.exception.QueryPluginFailedException;
import service.database.response.QueryRows;

/**
 * Returns a list of the collector plugins stored in all known database services.
 * 
 * Possible query parameters:
 * 
 * code_for - regexp pattern matched against the plugin names; the source code of every matching plugin is
 *            returned as well.
 */
public class QueryCollectorPlugins extends AbstractCollectorCommand {
	
	/**
	 * Gson serializes this as the response body. columns names the keys present in each
	 * pluginInfos entry, and pluginSourceCodes maps a plugin name to its source for code_for
	 * matches.
	 */
	public static class Response {

		private List<String> columns;
		private List<Map<String, String>> pluginInfos;
		private Map<String, String> pluginSourceCodes;

		public List<String> getColumns() {
			return this.columns;
		}

		public void setColumns(List<String> columns) {
			this.columns = columns;
		}

		public List<Map<String, String>> getPluginInfos() {
			return this.pluginInfos;
		}

		public void setPluginInfos(List<Map<String, String>> pluginInfos) {
			this.pluginInfos = pluginInfos;
		}

		public Map<String, String> getPluginSourceCodes() {
			return this.pluginSourceCodes;
		}

		public void setPluginSourceCodes(Map<String, String> pluginSourceCodes) {
			this.pluginSourceCodes = pluginSourceCodes;
		}
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		setAccessControlAllowOriginHeader(req, resp);
		try {
			checkCollectorRoleActivated();
			// Compiled before any endpoint is contacted, so one pattern applies to every plugin
			// from every database.
			Pattern pluginNamePattern = getPluginNamePattern(req);

			// iterate over all database endpoints - get all plugin information from every one of them
			Collection<URL> databaseEndpoints = CollectorService.getDatabaseEndpoints();
			// Both are shared by all endpoints. The list keeps one entry per stored row, so a
			// plugin held by two databases appears twice. The map is keyed by name, so a later
			// endpoint's source overwrites an earlier one.
			List<Map<String, String>> pluginInfoList = new ArrayList<>();
			Map<String, String> pluginSourceCodes = new HashMap<>();
			databaseEndpoints.forEach(url -> {
				try {
					// build request for database service
					List<String> queryParameters = new ArrayList<>();
					// The table name is URL-encoded for the query string, giving a relative
					// request such as command/database/query?table=<encoded name>.
					queryParameters.add(String.format("table=%s", URLEncoder.encode(new CollectorPluginTable().getName(), StandardCharsets.UTF_8)));
					URL requestURL = new URL(url, String.format("command/database/query?%s", String.join("&", queryParameters)));
					WebRequest webRequest = new WebRequest(requestURL, HttpMethod.GET);
					WebClient webClient = new WebClient();
					webClient.getOptions().setThrowExceptionOnFailingStatusCode(false);

					// send request to database service
					Page page = webClient.getPage(webRequest);
					WebResponse response = page.getWebResponse();
					// Thrown before the client is closed; as an unchecked exception it stops the
					// loop, so the remaining endpoints are not queried.
					if (response.getStatusCode() >= 300) {
						throw new QueryPluginFailedException(response.getStatusMessage());
					}
					QueryRows queryResponse = new Gson()
								.fromJson(new InputStreamReader(response.getContentAsStream(), StandardCharsets.UTF_8), QueryRows.class);
					webClient.close();
					queryResponse.forEach(responseEntry -> {
						assert(responseEntry.getTable().equalsIgnoreCase(new CollectorPluginTable().getName()));
						responseEntry.getEntries().forEach(entry -> {
							// Only the code column is used, with keys compared ignoring case. Name
							// and description come from the compiled plugin rather than from other
							// row columns.
							entry.entrySet().stream().filter(rowEntry -> rowEntry.getKey().equalsIgnoreCase(CollectorPluginTable.CODE.getName())).forEach(rowEntry -> {
								try {
									assert(rowEntry.getKey().equalsIgnoreCase(CollectorPluginTable.CODE.getName()));
									// taken source code value of row in plugin table
									String sourceCode = rowEntry.getValue();
									CollectorPlugin plugin = new PluginLoader().load(sourceCode, CollectorPlugin.class);
									Map<String, String> pluginInfos = new HashMap<>();
									pluginInfos.put("name", plugin.getName());
									String description = "";
									// An absent description becomes an empty string, so every
									// entry carries both keys listed in columns.
									if (plugin.getDescription().isPresent()) {
										description = plugin.getDescription().get();
									}
									pluginInfos.put("description", description);
									pluginInfoList.add(pluginInfos);
									Matcher pluginNameMatcher = pluginNamePattern.matcher(plugin.getName());
									// matches() needs the whole name to fit the pattern:
									// code_for=temp.* selects a plugin named Temperature
									// case-insensitively, while code_for=temp does not.
									if (pluginNameMatcher.matches()) {
										// plugin name matches regexp pattern - provide source code
										pluginSourceCodes.put(plugin.getName(), sourceCode);
									}
								} catch (PluginLoader.LoadingException exception) {
									// A single row that fails to compile aborts the whole query
									// instead of being skipped.
									throw new QueryPluginFailedException(exception.getMessage());
								}
							});
						});
					});
				} catch (MalformedURLException e) {
					throw new InvalidURLException(e.getMessage());
				} catch (IOException e) {
					throw new QueryPluginFailedException(e.getMessage());
				}
			});

			Response servletResponse = new Response();
			servletResponse.setColumns(Arrays.asList("name", "description"));
			servletResponse.setPluginInfos(pluginInfoList);
			servletResponse.setPluginSourceCodes(pluginSourceCodes);
			// send response
			resp.setStatus(200);
			PrintWriter writer = new PrintWriter(resp.getOutputStream());
			writer.print(new Gson().toJson(servletResponse));
			// The PrintWriter buffers its output, so the flush is needed for the JSON to reach the
			// response stream.
			writer.flush();
		} catch (CollectorRoleNotActivatedException exception) {
			displayError(resp, 501, exception.getMessage());
		} catch (QueryPluginFailedException exception) {
			displayError(resp, 500, exception.getMessage());
		}
	}
	
	/**
	 * Without code_for, the default empty pattern only matches an empty name, so no source code is
	 * returned for named plugins. A bare code_for with no value also yields an empty pattern. When
	 * the parameter repeats, getParameter uses its first value.
	 */
	private Pattern getPluginNamePattern(HttpServletRequest req) {
		// first: check whether code_for parameter was provided at all
		Pattern pluginNamePattern = Pattern.compile("", Pattern.CASE_INSENSITIVE);
		if (req.getParameterMap().containsKey("code_for")) {
			// second: use the parameter value, which the servlet container has decoded already, as pattern
			String pattern = req.getParameter("code_for");
			if (pattern != null) {
				pluginNamePattern = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
			}
		}
		return pluginNamePattern;
	}
}
