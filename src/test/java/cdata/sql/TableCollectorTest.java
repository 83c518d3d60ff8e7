/*
 * Checks the order in which SqlUtilities.getTables collects tables from hand-built statement
 * trees. The ITableMatch used here refuses table-valued function parts and can switch unwinding
 * off. A second test checks how a WITH clause entry is matched to a table name.
 */
package cdata.sql;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class TableCollectorTest {

    /** Accepts every part except a TVF (recorded), unwinds nested parts while unwind is set. */
    static class Match implements ITableMatch {
        /**
         * Name of the last TVF part offered to accept, which shows that part was visited even
         * though it is left out.
         */
        String tvf;
        /**
         * When false, the second getTables call drops b, inner and ex.
         */
        boolean unwind = true;

        public boolean accept(SqlTable t, TablePartType p) {
            if (p == TablePartType.TVF)
                tvf = t.getName();
            return p != TablePartType.TVF;
        }

        public SqlTable create(SqlTable t, TablePartType p) {
            return t;
        }

        public boolean unwind(SqlTable t, TablePartType p) {
            return unwind;
        }
    }

    private static SqlSelectStatement select(SqlTable table) {
        SqlSelectStatement s = new SqlSelectStatement(null);
        s.setTable(table);
        return s;
    }

    private static SqlJoin join(SqlTable t) {
        return new SqlJoin(JoinType.INNER, t, null, false, false);
    }

    private static SqlTable table(String name, SqlJoin join) {
        return new SqlTable(null, null, name, null, join, null, null, null, null, null);
    }

    private static List<String> names(SqlCollection<SqlTable> tables) {
        List<String> names = new ArrayList<>();
        for (SqlTable t : tables)
            names.add(t.getName());
        return names;
    }

    @Test
    void collectsThroughNestingJoinsPivotAndCrossApply() throws Exception {
        SqlCrossApply apply = new SqlCrossApply(null, null, "ca1", new SqlCrossApply(null, null, "ca2", null));
        SqlTable tvf = new SqlTable(new SqlTableValues("fn", new SqlCollection<>()));
        SqlTable q = new SqlTable(null, null, "q", "q", null, null, select(new SqlTable("inner")), null, null,
                new SqlPIVOT(PIVOTType.PIVOT, null, null, null, "pv"));
        SqlTable nj = new SqlTable(null, null, "nj", "nj", join(q), table("b", join(tvf)), null, null, null, null);
        SqlTable chain = new SqlTable(null, null, "root", null, join(nj), null, null, null, apply, null);
        SqlSelectStatement s = select(chain);
        s.setCriteria(new SqlCondition(new SqlCriteria(null, ComparisonType.TRUE, null), SqlLogicalOperator.And,
                new SqlConditionExists(select(new SqlTable("ex")))));

        Match m = new Match();
        SqlCollection<SqlTable> tables = SqlUtilities.getTables(s, m);
        // Traced order: root comes first, then its cross-apply chain ca1 and ca2, then nj. Next is
        // b, the table given as nj's sixth argument, which comes before nj's joined q. Then come
        // q's subquery inner, its pivot pv, and last the EXISTS subquery ex. The tvf joined under
        // b is refused, so only its name fn is recorded.
        assertEquals(List.of("root", "ca1", "ca2", "nj", "b", "q", "inner", "pv", "ex"), names(tables));
        assertEquals("fn", m.tvf);
        // Index 1 is ca1 and index 7 is pv, so cross-apply and pivot entries are pseudo tables.
        assertTrue(tables.get(1).isPseudoTable());
        assertTrue(tables.get(7).isPseudoTable());

        m.unwind = false;
        assertEquals(List.of("root", "ca1", "ca2", "nj", "q", "pv"), names(SqlUtilities.getTables(s, m)));
    }

    @Test
    void cteReplacesTablesOfItsName() throws Exception {
        SqlTable w = new SqlTable(null, null, "w", "x", join(new SqlTable("t")), null, null, null, null, null);
        SqlSelectStatement s = select(w);
        SqlCollection<SqlCommonTableExpression> with = new SqlCollection<>();
        SqlSelectStatement body = select(new SqlTable("base"));
        with.add(new SqlCommonTableExpression("W", body, null));
        s.setWithClause(with);

        SqlCollection<SqlTable> tables = SqlUtilities.getTables(s, new Match());
        // The CTE name W matches table w regardless of case. The entry for w takes the CTE body as
        // its query and keeps alias x.
        assertEquals(List.of("t", "w"), names(tables));
        assertSame(body, tables.get(1).getQuery());
        assertEquals("x", tables.get(1).getAlias());
    }
}
