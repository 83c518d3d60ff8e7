/*
 * Rewrites the tables of a select statement so that nested join groups become a single chain of
 * joins starting from the leftmost table. normalize recurses into both sides of a union and runs a
 * StatementVisitor over each select. It then replaces each table that is a nested join or that
 * JoinSupport says requires normalization. A table that requires normalization but cannot be
 * flattened makes the whole statement fail. normalizeTable does the rebuilding recursively,
 * building new SqlTable copies.
 */
package GarviTia;

import cdata.sql.IDataMetadata;
import cdata.sql.SqlCollection;
import cdata.sql.SqlJoin;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlSelectUnionStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;

import java.util.List;

class NestedJoinNormalizer extends SqlRewriter {

    public NestedJoinNormalizer(SqlRewriter rewriter, List<Exception> warnings) {
        super(rewriter, warnings);
    }

    @Override
    public void normalize(SqlStatement stmt, IDataMetadata metadata) throws Exception {
        // Statements that are not queries are left untouched.
        if (!(stmt instanceof SqlQueryStatement)) return;

        if (stmt instanceof SqlSelectUnionStatement) {
            SqlSelectUnionStatement sus = (SqlSelectUnionStatement) stmt;
            normalize(sus.getLeft(), metadata);
            normalize(sus.getRight(), metadata);
            return;
        }

        SqlSelectStatement ss = (SqlSelectStatement) stmt;

        // The visitor runs before this select's own tables are rewritten, and this normalizer is
        // passed to it.
        StatementVisitor vis = new StatementVisitor(this, warnings, metadata);
        ss.accept(vis);

        SqlCollection<SqlTable> tables = ss.getTables();
        boolean changed = false;

        // A table can be rewritten twice: once because it is a nested join, and again if the
        // result still requires normalization.
        for (int tableNo = 0; tableNo < tables.size(); tableNo++) {
            SqlTable t = tables.get(tableNo);
            if (t.isNestedJoinTable()) {
                t = normalizeTable(t);
                tables.set(tableNo, t);
                changed = true;
            }

            // Tables that need normalization are rewritten, or the statement is rejected.

            if (JoinSupport.requiresNormalization(t)) {
                // The statement fails only when normalization is required but flattening is not
                // supported; the message carries the full statement text.
                if (!JoinSupport.supportsFlattening(t))
                    throw ErrorFactory.create("Normalization No Support Exception",
                            "Normalization is not supported for the SQL statement '{0}'.",
                            new Object[]{ss.toString()});

                t = normalizeTable(t);
                tables.set(tableNo, t);
                changed = true;
            }
        }

        // setTables is called only when at least one table was replaced.
        if (changed) {
            ss.setTables(tables);
        }
    }


    /**
     * Recursively rebuilds the table's joins so that no nested joins remain.
     */
    private static SqlTable normalizeTable(SqlTable t) throws Exception {
        // Start out with the left table.

        SqlTable joined;
        // A nested group starts from its own normalized result; if the outer group has an alias,
        // the result is copied so that this alias replaces the one the result had.
        if (t.isNestedJoinTable()) {
            joined = normalizeTable(t.getNestedJoin());
            if (t.hasAlias()) {
                joined = new SqlTable(
                        joined.getCatalog(),
                        joined.getSchema(),
                        joined.getName(),
                        t.getAlias(),
                        joined.getJoin(),
                        joined.getNestedJoin(),
                        joined.getQuery(),
                        joined.getTableValueFunction(),
                        joined.getCrossApply(),
                        joined.getPivot());
            }
        } else {
            // A plain starting table is copied without its join and nested join, since the joins
            // are added back below.
            joined = new SqlTable(
                    t.getCatalog(),
                    t.getSchema(),
                    t.getName(),
                    t.getAlias(),
                    null,
                    null,
                    t.getQuery(),
                    t.getTableValueFunction(),
                    t.getCrossApply(),
                    t.getPivot());
        }

        // In flattening mode the table's own join and the joins collected from its joined table go
        // into one list, and each is joined onto the result so far, in list order.
        if (JoinSupport.supportsFlattening(t)) {
            // Collect all joins in one list.

            SqlCollection joins = new SqlCollection();

            if (t.hasJoin()) {
                joins.add(t.getJoin());
                ExpressionUtils.collectJoins(joins, t.getJoin().getTable());
            }

            for (int joinNo = 0; joinNo < joins.size(); joinNo++) {
                SqlJoin join = (SqlJoin) joins.get(joinNo);
                SqlTable table = join.getTable();

                // A nested group adds only its innermost head table, copied without joins. The
                // join keeps its type, outer flag, each flag and condition.
                while (table.isNestedJoinTable())
                    table = table.getNestedJoin();

                // We'll take this table and put it into a join relation.

                // copy of the table without its joins
                SqlTable tbl = new SqlTable(
                        table.getCatalog(),
                        table.getSchema(),
                        table.getName(),
                        table.getAlias(),
                        null,
                        null,
                        table.getQuery(),
                        table.getTableValueFunction(),
                        table.getCrossApply(),
                        table.getPivot());

                joined = ExpressionRewriter.join(
                        joined,
                        tbl,
                        join.getJoinType(),
                        join.hasOuter(),
                        join.isEach(),
                        join.getCondition());
            }
        } else {
            // Only the joined table itself is normalized if it is nested.

            SqlJoin join = t.getJoin();
            // Without flattening support only the one join is kept. Its right table is normalized
            // only if it is itself a nested join, then joined to the starting table.
            SqlTable nt = join.getTable();

            if (nt != null && nt.isNestedJoinTable()) {
                nt = normalizeTable(nt);
            }

            joined = ExpressionRewriter.join(
                    joined,
                    nt,
                    join.getJoinType(),
                    join.hasOuter(),
                    join.isEach(),
                    join.getCondition());
        }

        return joined;
    }

}
