package api;

/**
 * A column of a table.
 */
public interface Column {

	String getName();

	String getDatatype();
}
