/*
 * Walks a SQL query tree and gathers the table references it finds into a collection supplied by
 * the caller. For each table part, the ITableMatch decides whether to add an entry (accept, then
 * create) and whether to descend into nested queries, nested joins and EXISTS or IN subqueries
 * (unwind). Nested queries and joins are collected by a child collector into a separate
 * collection, which is appended after the nested part's own entry. Subqueries in conditions are
 * visited by this collector directly. Visiting a common table expression rewrites entries already
 * collected, so it affects only tables seen before it.
 */
package GarviTia;

import cdata.sql.ISqlQueryVisitor;
import cdata.sql.ITableMatch;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlCommonTableExpression;
import cdata.sql.SqlConditionExists;
import cdata.sql.SqlConditionInSelect;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlCrossApply;
import cdata.sql.SqlPIVOT;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;
import cdata.sql.TablePartType;

public final class TableCollector implements ISqlQueryVisitor {
    private final SqlCollection<SqlTable> tables;
    /**
     * Decides, per table and part type, what is added and what is unwound; it is shared with every
     * child collector.
     */
    private final ITableMatch match;

    public TableCollector(SqlCollection<SqlTable> tables, ITableMatch match) {
        this.tables = tables;
        this.match = match;
    }

    @Override
    public void visit(SqlTable table) throws FileSystemException {
        if (table.isNestedQueryTable()) {
            if (match.accept(table, TablePartType.NestedQuery))
                tables.add(match.create(table, TablePartType.NestedQuery));
            // Unwinding is checked apart from accept, so a nested query can be left out itself yet
            // still have its inner tables collected.
            if (match.unwind(table, TablePartType.NestedQuery)) {
                SqlQueryStatement query = table.getQuery();
                SqlCollection<SqlTable> nested = new SqlCollection<SqlTable>();
                TableCollector collector = new TableCollector(nested, match);
                try {
                	query.accept(collector);
                } catch (Exception ex) {
                    // Any failure in the nested walk is rethrown as a FileSystemException that
                    // carries only the original message text.
                    throw new FileSystemException("TableCollector", StringUtils2.getMessage(ex));
                }
                tables.addAll(nested);
            }
        } else if (table.isNestedJoinTable()) {
            if (match.accept(table, TablePartType.NestedJoin))
                tables.add(match.create(table, TablePartType.NestedJoin));
            if (match.unwind(table, TablePartType.NestedJoin)) {
                SqlTable tt = table.getNestedJoin();
                SqlCollection<SqlTable> nested = new SqlCollection<SqlTable>();
                TableCollector collector = new TableCollector(nested, match);
                try {
                    tt.accept(collector);
                } catch (Exception ex) {
                    throw new FileSystemException("TableCollector", StringUtils2.getMessage(ex));
                }
                tables.addAll(nested);
            }
        } else {
            // A table is offered as either SimpleTable or TVF, depending on isFunctionValueTable,
            // never both.
            if (!table.isFunctionValueTable() && match.accept(table, TablePartType.SimpleTable))
                tables.add(match.create(table, TablePartType.SimpleTable));
            if (table.isFunctionValueTable() && match.accept(table, TablePartType.TVF))
                tables.add(match.create(table, TablePartType.TVF));
            SqlCrossApply ca = table.getCrossApply();
            // Each CROSS APPLY in the chain adds its pseudo table as a SimpleTable, following
            // getCrossApply until it is null.
            while (ca != null) {
                SqlTable tt = ca.getPseudoTable();
                if (match.accept(tt, TablePartType.SimpleTable))
                    tables.add(match.create(tt, TablePartType.SimpleTable));
                ca = ca.getCrossApply();
            }
        }
        // Joined tables are visited recursively with this collector, so they are appended after
        // the current table's entries for every table kind.
        if (table.hasJoin())
            visit(table.getJoin().getTable());
        SqlPIVOT pt = table.getPivot();
        // Only a pivot with a non-empty alias yields an entry, as a pseudo table named by that
        // alias.
        if (pt != null && !StringUtils2.isNullOrEmpty(pt.getAlias())) {
            SqlTable tt = SqlTable.createPseudoTable(pt.getAlias());
            if (match.accept(tt, TablePartType.Pivot))
                tables.add(match.create(tt, TablePartType.Pivot));
        }
    }

    @Override
    public void visit(SqlStatement statement) throws FileSystemException {
    	// statements contribute no tables
    }

    @Override
    public void visit(SqlColumn col) throws FileSystemException {
    	// columns contribute no tables
    }

    @Override
    public void visit(SqlConditionNode node) throws FileSystemException {
        if (node instanceof SqlConditionExists) {
            SqlQueryStatement sq = ((SqlConditionExists)node).getSubQuery();
            // This temporary table exists only to ask unwind about the subquery; it is never
            // added.
            SqlTable tt = new SqlTable(sq, null);
            if (!match.unwind(tt, TablePartType.NestedQuery)) return;
            try {
            	sq.accept(this);
            } catch (Exception ex) {
                throw new FileSystemException("TableCollector", StringUtils2.getMessage(ex));
            }
        } else if (node instanceof SqlConditionInSelect) {
            SqlQueryStatement sq = ((SqlConditionInSelect)node).getRightQuery();
            SqlTable tt = new SqlTable(sq, null);
            if (!match.unwind(tt, TablePartType.NestedQuery)) return;
            try {
            	sq.accept(this);
            } catch (Exception ex) {
                throw new FileSystemException("TableCollector", StringUtils2.getMessage(ex));
            }
        }
    }

    @Override
    public void visit(SqlCommonTableExpression cte) throws FileSystemException {
        String name = cte.getName();
        // Iterating backward keeps indexes below i stable after removeAt, and replacements
        // appended at the end are not rechecked. Each entry whose name matches the CTE name,
        // ignoring case, is replaced by a table over the CTE query that keeps the entry's name and
        // alias.
        for (int i = tables.size() - 1; i >= 0; i--) {
            SqlTable t = tables.get(i);
            if (StringUtils2.equalsIgnoreCase(t.getName(), name)) {
                tables.removeAt(i);
                tables.add(new SqlTable(cte.getQuery(), t.getName(), t.getAlias()));
            }
        }
    }
}
