package api.sql.constraint;

import api.Column;

/**
 * The column holds no NULL value.
 */
public class NotNull implements Constraint {

	private final Column column;

	public NotNull(Column column) {
		this.column = column;
	}
}
