package service.database.request;

import java.util.Map;

/**
 * Request of the database service's delete command: the values that the rows to delete have.
 */
public class DeleteRow {

	private String table;
	private Map<String, String> values;

	public void setTable(String table) {
		this.table = table;
	}

	public void setValues(Map<String, String> values) {
		this.values = values;
	}
}
