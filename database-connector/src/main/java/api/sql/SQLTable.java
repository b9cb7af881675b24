package api.sql;

import api.Column;
import api.sql.constraint.Constraint;

import java.util.Set;

/**
 * A table of an SQL database: its name, columns and constraints.
 */
public interface SQLTable {

	String getName();

	Set<Column> getColumns();

	Set<Constraint> getConstraints();
}
