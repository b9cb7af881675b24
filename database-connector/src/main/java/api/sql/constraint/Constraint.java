package api.sql.constraint;

/**
 * A constraint on the columns of a table.
 */
public interface Constraint {
}
