/*
 * Defines the collector_plugins SQL table: a VARCHAR name column serving as primary key and a TEXT
 * code column that must not be null, both exposed through the SQLTable methods.
 */
package service.collector.database;

import api.Column;
import api.sql.SQLTable;
import api.sql.constraint.Constraint;
import api.sql.constraint.NotNull;
import api.sql.constraint.PrimaryKey;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class CollectorPluginTable implements SQLTable
{

	public static final Column NAME = new Column()
	{
		@Override
		public String getName() { return "name"; }
		public String getDatatype() { return "VARCHAR(255)"; }
	};
	public static final Column CODE = new Column()
	{

		@Override
		public String getName() { return "code"; }
		public String getDatatype() { return "TEXT"; }
	};

	/**
	 * Each call builds a fresh set from the two shared column constants, so changing the returned
	 * set leaves later calls unaffected.
	 */
	public Set<Constraint> getConstraints() {
		return new HashSet<>(Arrays.asList(
				new PrimaryKey(NAME),
				new NotNull(CODE)
				));
	}

	public String getName() {
		return "collector_plugins";
	}

	/**
	 * Holds the same two columns the constraints reference.
	 */
	public Set<Column> getColumns() {
		return new HashSet<>(Arrays.asList(
				NAME,
				CODE
				));
	}
}
