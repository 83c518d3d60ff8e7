/*
 * Minimal view of a connection: its function resolver per statement, and the last generated key.
 * The key defaults to none for connections that do not track keys.
 */
package cdata.sql;

/**
 * The connection as the data access and the function evaluation see it.
 */
public interface IDataConnection {
    /**
     * The functions a statement may call.
     */
    IFunctionResolver getFunctionResolver(SqlStatement statement);

    /**
     * The key the last INSERT on this connection generated; null while none was generated.
     */
    default Object getLastGeneratedKey() {
        return null;
    }
}
