package GarviTia;

import static org.junit.jupiter.api.Assertions.*;

import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlSelectUnionStatement;
import cdata.sql.SqlTable;
import cdata.sql.UnionType;
import org.junit.jupiter.api.Test;

class NamedUnionStatementTest {

    @Test
    void copyKeepsLeftRightAndLabel() {
        SqlSelectStatement left = new SqlSelectStatement(null);
        left.setTable(new SqlTable("a"));
        SqlSelectStatement right = new SqlSelectStatement(null);
        right.setTable(new SqlTable("b"));
        SqlSelectUnionStatement union = new SqlSelectUnionStatement(left, null);
        union.setRight(right);
        union.setUnionType(UnionType.UNION_ALL);

        NamedUnionStatement named = new NamedUnionStatement(union, "u1", true);
        assertEquals("u1", named.getLabel());
        assertTrue(named.isDistinct());
        assertEquals("a", named.getLeft().getTable().getName());
        assertEquals("b", named.getRight().getTable().getName());
        assertEquals(UnionType.UNION_ALL, named.getUnionType());
    }
}
