/*
 * Handles a PUT that adds a collector plugin. The JSON body's source code is compiled first, then
 * sent as a name/code row to the insert command of each database endpoint the service knows. Each
 * endpoint that answers with a status below 300 also triggers a local registration of the compiled
 * plugin. Endpoints that fail are collected with their message and passed to the success response,
 * so they do not abort the request. A missing role gives 501, and an empty body or invalid plugin
 * code gives 400, both before any database is contacted.
 */
package service.collector.command;

import com.gargoylesoftware.htmlunit.HttpMethod;
import com.gargoylesoftware.htmlunit.Page;
import com.gargoylesoftware.htmlunit.WebClient;
import com.gargoylesoftware.htmlunit.WebRequest;
import com.gargoylesoftware.htmlunit.WebResponse;
import com.google.gson.Gson;

import java.io.IOException;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import service.collector.CollectorService;
import service.collector.api.CollectorPlugin;
import service.collector.database.CollectorPluginTable;
import service.collector.exception.AddPluginFailedException;
import service.collector.exception.CollectorRoleNotActivatedException;
import service.collector.exception.InvalidPluginException;
import service.collector.exception.PluginNotSavedException;
import service.database.request.InsertRow;
import service.exception.InvalidRequestDataException;

/**
 * Adds a new collector plugin.
 * 
 * The plugin is stored in every known database service and, for each successful store, added locally.
 */
public class AddCollectorPlugin extends AbstractCollectorCommand {

	/**
	 * Gson fills this from a body such as {"code": "..."}; a missing field leaves code null.
	 */
	public static class RequestData {
		
		private String code;

		public String getCode() {
			return code;
		}

		public void setCode(String code) {
			this.code = code;
		}
	}

	@Override
	protected void doOptions(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		super.doOptions(req, resp);
		setAccessControlAllowOriginHeader(req, resp);
		// Only PUT is advertised for CORS preflight, matching the single verb this command
		// handles.
		resp.setHeader("Access-Control-Allow-Methods", "PUT");
	}

	@Override
	protected void doPut(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		setAccessControlAllowOriginHeader(req, resp);
		try {
			checkCollectorRoleActivated();
			// get plugin code from request body
			Gson gson = new Gson();
			// Gson returns null for an empty body, which the check below turns into a 400.
			RequestData requestData =  gson.fromJson(req.getReader(), RequestData.class);
			if (requestData == null) {
				throw new InvalidRequestDataException("Request body is empty or has an invalid format");
			}

			// test if the plugin code is valid
			CollectorPlugin collectorPlugin = compilePlugin(requestData.getCode());

			// store plugin in all databases that can be reached
			Collection<URL> databaseEndpoints = CollectorService.getDatabaseEndpoints();
			Set<PluginFailedData> failedData = new HashSet<>();
			// Each endpoint is handled on its own: an IOException or a rejected status is recorded
			// for that URL and the loop moves on. With no endpoints, nothing is stored, the plugin
			// is not added locally and the failure set stays empty.
			databaseEndpoints.forEach(url -> {
				try {
					// build request for database service
					InsertRow data = new InsertRow();
					data.setTable(new CollectorPluginTable().getName());
					Map<String, String> values = new HashMap<>();
					values.put(CollectorPluginTable.NAME.getName(), collectorPlugin.getName());
					values.put(CollectorPluginTable.CODE.getName(), requestData.getCode());
					data.setValues(values);

					// send request to database service
					URL requestURL = new URL(url, "command/database/insert");
					WebRequest webRequest = new WebRequest(requestURL, HttpMethod.PUT);
					webRequest.setRequestBody(new Gson().toJson(data));
					WebClient webClient = new WebClient();
					// Without this, a failing status would raise an exception from getPage instead
					// of reaching the status check below with its message.
					webClient.getOptions().setThrowExceptionOnFailingStatusCode(false);
					Page page = webClient.getPage(webRequest);
					WebResponse response = page.getWebResponse();
					webClient.close();
					if (response.getStatusCode() >= 300) {
						throw new PluginNotSavedException(response.getStatusMessage());
					}

					// add plugin locally
					CollectorService.addCollectorPlugin(collectorPlugin);
				} catch (IOException | PluginNotSavedException e) {
					failedData.add(new PluginFailedData(url, e.getMessage()));
				}
			});

			// send response
			sendSuccessResponse(resp, failedData);
		} catch (CollectorRoleNotActivatedException exception) {
			displayError(resp, 501, exception.getMessage());
		} catch (InvalidRequestDataException | InvalidPluginException exception) {
			displayError(resp, 400, exception.getMessage());
		}  catch (AddPluginFailedException | PluginNotSavedException exception) {
			displayError(resp, 500, exception.getMessage());
		}
	}
}
