/*
 * Checks the statement model directly: clone() copies a select's join, join condition, CTE query,
 * EXISTS subquery and parameter list into separate objects. It also checks how SqlTable quotes its
 * full name with a given pair of quote characters.
 */
package cdata.sql;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class SqlModelTest {

    /**
     * Builds a minimal SELECT id FROM table that other statements can embed.
     */
    private static SqlSelectStatement select(String table) {
        SqlSelectStatement s = new SqlSelectStatement(null);
        s.setTable(new SqlTable(table));
        s.getColumns().add(new SqlGeneralColumn("id"));
        return s;
    }

    @Test
    void cloneOfSelectWithJoinCteAndSubqueryIsIndependent() {
        SqlSelectStatement sub = select("orders");
        SqlCriteria on = new SqlCriteria(new SqlGeneralColumn("a"), ComparisonType.EQUAL, new SqlGeneralColumn("b"));
        SqlTable joined = new SqlTable("c", "s", "t2", "x");
        SqlSelectStatement s = select("t1");
        // The last two SqlJoin flags are given as false and true, and the copy reports hasOuter.
        s.setTable(new SqlTable(null, null, "t1", "y", new SqlJoin(JoinType.LEFT, joined, on, false, true),
                null, null, null, null, null));
        SqlCollection<SqlCommonTableExpression> with = new SqlCollection<>();
        with.add(new SqlCommonTableExpression("w", select("base"), null));
        s.setWithClause(with);
        s.setCriteria(new SqlConditionExists(sub));
        s.getParameterList().add(new SqlValueExpression("@p1"));

        SqlSelectStatement c = (SqlSelectStatement) s.clone();
        SqlJoin cj = c.getTable().getJoin();
        // Each nested part is compared by identity, so a shallow clone that shared any of these
        // objects would fail.
        assertNotSame(s.getTable().getJoin(), cj);
        assertEquals(JoinType.LEFT, cj.getJoinType());
        assertTrue(cj.hasOuter());
        assertEquals("c.s.t2", cj.getTable().getFullName());
        assertNotSame(on, cj.getCondition());
        SqlQueryStatement cteQuery = c.getWithClause().get(0).getQuery();
        assertNotSame(with.get(0).getQuery(), cteQuery);
        SqlQueryStatement cSub = ((SqlConditionExists) c.getCriteria()).getSubQuery();
        assertNotSame(sub, cSub);
        assertEquals("@p1", ((SqlValueExpression) c.getParameterList().get(0)).getParameterName());

        // changes to the copy leave the original alone
        cteQuery.getColumns().clear();
        cSub.setTable(new SqlTable("other"));
        // Clearing the copy's table list and WITH list must leave the original's join and CTE in
        // place, which shows the collections themselves were copied.
        c.getTables().clear();
        c.getWithClause().clear();
        assertEquals(1, with.get(0).getQuery().getColumns().size());
        assertEquals("orders", sub.getTable().getName());
        assertEquals("t2", s.getTable().getJoin().getTable().getName());
        assertEquals(1, s.getWithClause().size());
    }

    @Test
    void tableNameQuoting() {
        // A closing bracket inside a name is doubled. The alias x is not part of the full name.
        assertEquals("[cat].[sch].[a]]b]", new SqlTable("cat", "sch", "a]b", "x").getFullName('[', ']'));
        // A null catalog is left out entirely, with no empty leading part.
        assertEquals("\"sch\".\"t\"", new SqlTable((String) null, "sch", "t").getFullName('"', '"'));
    }
}
