/*
 * Dialect subclass that adds no behavior of its own.
 */
package cdata.sql;

/** Oracle flavour; paging with ROWNUM is done by its caller. */
public class OracleDialect extends Dialect {

    public OracleDialect() {
    }
}
