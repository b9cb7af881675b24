package api.sql.constraint;

import api.Column;

/**
 * The column is the primary key of its table.
 */
public class PrimaryKey implements Constraint {

	private final Column column;

	public PrimaryKey(Column column) {
		this.column = column;
	}
}
