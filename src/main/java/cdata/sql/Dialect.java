package cdata.sql;

/** The SQL flavour of a data source. */
public class Dialect {
}
