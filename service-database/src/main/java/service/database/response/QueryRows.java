package service.database.response;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Response of the database service's query command: the rows of each queried table.
 */
public class QueryRows extends ArrayList<QueryRows.TableRows> {

	public static class TableRows {

		private String table;
		private List<Map<String, String>> entries;

		public String getTable() {
			return table;
		}

		public List<Map<String, String>> getEntries() {
			return entries;
		}
	}
}
