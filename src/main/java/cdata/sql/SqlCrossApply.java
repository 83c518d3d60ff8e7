/*
 * Immutable node for one CROSS APPLY step; each step holds the next one, so the applies of a query
 * form a chain walked through getCrossApply until it returns null. The constructor derives the
 * pseudo table from the alias once, and clone rebuilds the step by deep-copying the function, the
 * column definitions and the next step.
 */
package cdata.sql;

/**
 * CROSS APPLY function [WITH (column definitions)] [AS] alias, chained to the next CROSS APPLY. The
 * pseudo table named by the alias stands for the applied result.
 */
public class SqlCrossApply implements ISqlCloneable {
    private final SqlExpression function;
    private final SqlCollection<SqlColumnDefinition> columnDefinitions;
    private final String alias;
    private final SqlCrossApply crossApply;
    private final SqlTable pseudoTable;

    public SqlCrossApply(SqlExpression function, SqlCollection<SqlColumnDefinition> columnDefinitions, String alias,
            SqlCrossApply crossApply) {
        this.function = function;
        // A null list becomes an empty one, so callers can iterate the column definitions without
        // checking for null.
        this.columnDefinitions = columnDefinitions == null ? new SqlCollection<SqlColumnDefinition>() : columnDefinitions;
        this.alias = alias;
        this.crossApply = crossApply;
        // The pseudo table is built from the alias at construction, so clone gets a new pseudo
        // table made from the same alias rather than a copy of this one.
        this.pseudoTable = SqlTable.createPseudoTable(alias);
    }

    public SqlExpression getFunction() {
        return function;
    }

    public SqlCollection<SqlColumnDefinition> getColumnDefinitions() {
        return columnDefinitions;
    }

    public String getAlias() {
        return alias;
    }

    public SqlCrossApply getCrossApply() {
        return crossApply;
    }

    public SqlTable getPseudoTable() {
        return pseudoTable;
    }

    @Override
    public Object clone() {
        return new SqlCrossApply(SqlExpression.copy(function), SqlExpression.copy(columnDefinitions), alias,
                SqlExpression.copy(crossApply));
    }
}
