package cdata.sql;

/**
 * Compares the values of a query (ORDER BY, GROUP BY, joins).
 */
public interface IValueComparer {
}
