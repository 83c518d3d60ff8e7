/*
 * Each method gets the table and the kind of part the collector is at, so a single match can treat
 * every kind of part differently.
 */
package cdata.sql;

/**
 * Decides which table parts a TableCollector collects (accept), what it collects for them (create)
 * and which nested parts it descends into (unwind).
 */
public interface ITableMatch {
    boolean accept(SqlTable table, TablePartType part);

    SqlTable create(SqlTable table, TablePartType part);

    boolean unwind(SqlTable table, TablePartType part);
}
