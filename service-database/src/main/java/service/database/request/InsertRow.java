package service.database.request;

import java.util.Map;

/**
 * Request of the database service's insert command: the values of the new row of a table.
 */
public class InsertRow {

	private String table;
	private Map<String, String> values;

	public void setTable(String table) {
		this.table = table;
	}

	public void setValues(Map<String, String> values) {
		this.values = values;
	}
}
