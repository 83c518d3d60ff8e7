package GarviTia;

import static org.junit.jupiter.api.Assertions.*;

import cdata.sql.SqlCollection;
import cdata.sql.SqlColumnDefinition;
import org.junit.jupiter.api.Test;

class OdbcDialectTest {

    @Test
    void encodeIdentifierDoublesCloseQuotes() {
        OdbcDialect d = new OdbcDialect();
        assertEquals("a\"\"b", d.encodeIdentifier("a\"b", "\"", "\""));
        assertEquals("a]]b[c", d.encodeIdentifier("a]b[c", "[", "]"));
        assertEquals("a]b", d.encodeIdentifier("a]b", "", "]"));
    }

    @Test
    void primaryKeyConstraintQuotesKeyColumns() throws Exception {
        SqlCollection<SqlColumnDefinition> cols = new SqlCollection<>();
        for (String name : new String[] { "id", "x\"y", "v" }) {
            SqlColumnDefinition c = new SqlColumnDefinition();
            c.ColumnName = name;
            c.IsKey = !name.equals("v");
            cols.add(c);
        }
        OdbcDialect d = new OdbcDialect();
        assertEquals("PRIMARY KEY(\"id\", \"x\"\"y\") ENABLED", d.buildTableConstraint(cols));
    }
}
