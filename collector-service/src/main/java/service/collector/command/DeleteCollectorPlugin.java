/*
 * Handles a POST that deletes a collector plugin by name. A delete request keyed on the name
 * column is sent to every known database endpoint in turn. The plugin is removed from the local
 * service only after all of them succeed. Any endpoint failure ends the loop at once, so later
 * endpoints are not contacted and the local copy stays. A bad URL becomes a 400, while a transport
 * error or a status of 300 or more becomes a 500.
 */
package service.collector.command;

import com.gargoylesoftware.htmlunit.HttpMethod;
import com.gargoylesoftware.htmlunit.Page;
import com.gargoylesoftware.htmlunit.WebClient;
import com.gargoylesoftware.htmlunit.WebRequest;
import com.gargoylesoftware.htmlunit.WebResponse;
import com.google.gson.Gson;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import service.collector.CollectorService;
import service.collector.database.CollectorPluginTable;
import service.collector.exception.CollectorRoleNotActivatedException;
import service.collector.exception.DeletePluginFailedException;
import service.collector.exception.InvalidURLException;
import service.collector.exception.PluginNotSavedException;
import service.database.request.DeleteRow;
import service.exception.InvalidRequestDataException;

/**
 * Deletes a collector plugin.
 * 
 * In case we are connected to a database service, the plugin will be deleted there as well.
 */
public class DeleteCollectorPlugin extends AbstractCollectorCommand {

	/**
	 * Name of the plugin that shall be deleted.
	 */
	public static class RequestData {

		/**
		 * Read from a body such as {"name": "..."}; a missing field leaves it null.
		 */
		private String name;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}
	}

	@Override
	protected void doOptions(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		super.doOptions(req, resp);
		setAccessControlAllowOriginHeader(req, resp);
		// Only POST is advertised for CORS preflight.
		resp.setHeader("Access-Control-Allow-Methods", "POST");
	}
	
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		setAccessControlAllowOriginHeader(req, resp);
		try {
			checkCollectorRoleActivated();
			// request body should be a json object with a name field
			Gson gson = new Gson();
			// Gson returns null for an empty body, which the check below turns into a 400.
			RequestData requestData =  gson.fromJson(req.getReader(), RequestData.class);
			if (requestData == null) {
				throw new InvalidRequestDataException("Request body is empty or has an invalid format");
			}
			// send request to database service
			Collection<URL> databaseEndpoints = CollectorService.getDatabaseEndpoints();
			databaseEndpoints.forEach(url -> {
				try {
					// build request for database service
					DeleteRow data = new DeleteRow();
					data.setTable(new CollectorPluginTable().getName());
					// The row is identified solely by the plugin name; no code column is sent.
					Map<String, String> row = Collections.singletonMap(CollectorPluginTable.NAME.getName(), requestData.getName());
					data.setValues(row);

					// send request
					URL requestURL = new URL(url, "command/database/delete");
					WebRequest webRequest = new WebRequest(requestURL, HttpMethod.POST);
					webRequest.setRequestBody(new Gson().toJson(data));
					WebClient webClient = new WebClient();
					webClient.getOptions().setThrowExceptionOnFailingStatusCode(false);
					Page page = webClient.getPage(webRequest);
					WebResponse response = page.getWebResponse();
					webClient.close();
					if (response.getStatusCode() >= 300) {
						// PluginNotSavedException is unchecked here, so it leaves the forEach and
						// reaches the outer catch as a 500.
						throw new PluginNotSavedException(response.getStatusMessage());
					}
				} catch (MalformedURLException exception) {
					// Both failures are rethrown as unchecked types because the forEach lambda
					// cannot throw checked exceptions; the outer catch maps them to 400 and 500.
					throw new InvalidURLException(exception.getMessage());
				} catch (IOException exception) {
					throw new DeletePluginFailedException(exception.getMessage());
				}
			});
			
			// delete plugin locally
			CollectorService.removeCollectorPlugin(requestData.getName());
			
			// send response
			resp.setStatus(200);
		} catch (CollectorRoleNotActivatedException exception) {
			displayError(resp, 501, exception.getMessage());
		} catch (DeletePluginFailedException | PluginNotSavedException exception) {
			displayError(resp, 500, exception.getMessage());
		} catch (InvalidRequestDataException | InvalidURLException exception) {
			displayError(resp, 400, exception.getMessage());
		}
	}
}
