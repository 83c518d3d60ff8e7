/*
 * Pairs a parsed query with a command type that is fixed at construction; only the parser can be
 * replaced later. A text command made by the four-argument constructor always has type 1.
 */
package cdata.sql;

/** A parsed query handed to data access, with its command type: 1 text, 4 stored procedure. */
public class SQLQuery {
    private SqlParser query;
    /**
     * Final: setQuery swaps the parser but a query built as type 1 stays type 1.
     */
    private final int commandType;

    public SQLQuery(SqlParser query, int commandType) {
        this.query = query;
        this.commandType = commandType;
    }

    /** A text command; the context and settings arguments are not kept (nothing reads them back). */
    public SQLQuery(SqlParser query, Object context, Object unused, Object settings) {
        // Always type 1, so this constructor cannot produce a stored procedure command.
        this(query, 1);
    }

    public SqlParser getQuery() {
        return query;
    }

    public void setQuery(SqlParser query) {
        this.query = query;
    }

    /** The parsed statement, or null for text that was not parsed. */
    public SqlStatement getStatement() {
        return query == null ? null : query.getStatement();
    }

    public int getCommandType() {
        return commandType;
    }
}
