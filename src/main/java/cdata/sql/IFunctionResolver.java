/*
 * Registry of a connection's functions. register adds one, lookup finds one by name, mode and
 * precedence, resolveFunction picks one for a call in a query, and isServerSideFunction judges a
 * call made against a table.
 */
package cdata.sql;

/**
 * Finds the functions of a connection. Lookup mode 0 takes any function, 1 only client-side ones,
 * 2 only server-side ones; precedence null is the connection's default.
 */
public interface IFunctionResolver {
    IFunction lookup(String name, int mode, String precedence) throws Exception;

    IFunction resolveFunction(SqlFormulaColumn column) throws Exception;

    void register(IFunction function) throws Exception;

    boolean isServerSideFunction(SqlTable table, SqlFormulaColumn column);
}
