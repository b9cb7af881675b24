/*
 * Handles a POST that replaces a stored collector plugin. The new source is compiled first. Each
 * known database endpoint is then asked to update the row whose name column equals the old name,
 * writing the compiled plugin's name and the new source. Each endpoint that accepts the update
 * also triggers a local replacement keyed by the old name. Endpoints that fail by transport error
 * or a status of 300 or more are recorded and passed to the success response. A malformed endpoint
 * URL instead throws out of the loop and stops it.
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
import service.collector.exception.CollectorRoleNotActivatedException;
import service.collector.exception.InvalidPluginException;
import service.collector.exception.InvalidURLException;
import service.collector.exception.PluginNotSavedException;
import service.collector.exception.UpdatePluginFailedException;
import service.database.request.UpdateRow;
import service.exception.InvalidRequestDataException;

/**
 * Updates an existing collector plugin.
 * 
 * The plugin is looked up by its old name and replaced by the plugin compiled from the new source code.
 */
public class UpdateCollectorPlugin extends AbstractCollectorCommand {
	
	public static class RequestData {
		
		/**
		 * oldName selects the row to change; newCode is the full replacement source, which is
		 * compiled to obtain the new name.
		 */
		private String oldName;
		private String newCode;
		
		public String getOldName() {
			return oldName;
		}
		
		public void setOldName(String oldName) {
			this.oldName = oldName;
		}
		
		public String getNewCode() {
			return newCode;
		}
		
		public void setNewCode(String newCode) {
			this.newCode = newCode;
		}
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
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
			CollectorPlugin updatedPlugin = compilePlugin(requestData.getNewCode());

			// store plugin in all databases that can be reached
			Collection<URL> databaseEndpoints = CollectorService.getDatabaseEndpoints();
			Set<PluginFailedData> failedData = new HashSet<>();
			databaseEndpoints.forEach(url -> {
				try {
					// build request for database service
					UpdateRow data = new UpdateRow();
					data.setTable(new CollectorPluginTable().getName());
					// update mapping - set old values
					Map<String, String> oldRow = new HashMap<>();
					// The row is matched by name only, and the new row may carry a different name.
					// For example, oldName cpu with code whose plugin is named cpu-load renames
					// the row.
					oldRow.put(CollectorPluginTable.NAME.getName(), requestData.getOldName());
					data.setOldRow(oldRow);
					// update mapping - set new values
					Map<String, String> newRow = new HashMap<>();
					newRow.put(CollectorPluginTable.NAME.getName(), updatedPlugin.getName());
					newRow.put(CollectorPluginTable.CODE.getName(), requestData.getNewCode());
					data.setNewRow(newRow);

					// send request to database service
					URL requestURL = new URL(url, "command/database/update");
					WebRequest webRequest = new WebRequest(requestURL, HttpMethod.POST);
					webRequest.setRequestBody(new Gson().toJson(data));
					WebClient webClient = new WebClient();
					// Keeps failing statuses as a page, so the check below can record the status
					// message instead of getPage throwing.
					webClient.getOptions().setThrowExceptionOnFailingStatusCode(false);
					Page page = webClient.getPage(webRequest);
					WebResponse response = page.getWebResponse();
					webClient.close();
					if (response.getStatusCode() >= 300) {
						throw new PluginNotSavedException(response.getStatusMessage());
					}

					// update plugin locally
					CollectorService.updateCollectorPlugin(requestData.getOldName(), updatedPlugin);
				} catch (MalformedURLException exception) {
					// Unlike transport errors, a bad URL is not recorded per endpoint: it escapes
					// the forEach unchecked and skips the remaining endpoints.
					throw new InvalidURLException(exception.getMessage());
				} catch (IOException | PluginNotSavedException exception) {
					failedData.add(new PluginFailedData(url, exception.getMessage()));
				}
			});

			// send response
			sendSuccessResponse(resp, failedData);
		} catch (CollectorRoleNotActivatedException exception) {
			displayError(resp, 501, exception.getMessage());
		} catch (InvalidRequestDataException | InvalidPluginException exception) {
			displayError(resp, 400, exception.getMessage());
		} catch (UpdatePluginFailedException | PluginNotSavedException exception) {
			displayError(resp, 500, exception.getMessage());
		}
	}
}
