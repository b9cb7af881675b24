package service.database.request;

import java.util.Map;

/**
 * Request of the database service's update command: the rows that have the old values get the new ones.
 */
public class UpdateRow {

	private String table;
	private Map<String, String> oldRow;
	private Map<String, String> newRow;

	public void setTable(String table) {
		this.table = table;
	}

	public void setOldRow(Map<String, String> oldRow) {
		this.oldRow = oldRow;
	}

	public void setNewRow(Map<String, String> newRow) {
		this.newRow = newRow;
	}
}
