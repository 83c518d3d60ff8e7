/*
 * Dialect that escapes identifiers by doubling the closing quote character, and that builds a
 * PRIMARY KEY constraint from the key columns of a table definition.
 */
package GarviTia;

import cdata.sql.Dialect;
import cdata.sql.RebuildOptions;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumnDefinition;

public class OdbcDialect
extends Dialect {
    /**
     * Quoting rules that quoteName applies to a column name after encodeIdentifier has escaped it.
     */
    private static final RebuildOptions DEFAULT_QUOTING = new RebuildOptions("\"%s\"", "?", true, false, true, false, false);

    @Override
    public String encodeIdentifier(String aString, String openquote, String closequote) {
        if (StringUtils2.isNullOrEmpty(aString)) {
            return aString;
        }
        // An empty quote string on either side disables escaping, while a null one on either side
        // makes both quotes default to a double quote.
        if (openquote != null && 0 == openquote.length() || closequote != null && 0 == closequote.length()) {
            return aString;
        }
        if (null == openquote || null == closequote) {
            openquote = "\"";
            closequote = "\"";
        }
        openquote.charAt(0);
        char closeChar = closequote.charAt(0);
        StringBuilder buffer = new StringBuilder();
        for (int i = 0; i < aString.length(); ++i) {
            char ch = aString.charAt(i);
            // Each closing-quote character is doubled, so a"b becomes a""b; the returned text
            // carries no surrounding quotes.
            if (ch == closeChar) {
                buffer.append(ch);
            }
            buffer.append(ch);
        }
        return buffer.toString();
    }

    @Override
    public String buildTableConstraint(SqlCollection<SqlColumnDefinition> columns) throws Exception {
        StringBuilder builder = new StringBuilder();
        for (SqlColumnDefinition column : columns) {
            if (!column.IsKey) continue;
            if (builder.length() > 0) {
                builder.append(", ");
            }
            builder.append(this.quoteName(column.ColumnName));
        }
        // With key columns x and y this yields PRIMARY KEY( followed by both quoted names
        // separated by a comma and a closing parenthesis; a table without key columns gets the
        // base dialect's constraint instead.
        if (builder.length() > 0) {
            builder.insert(0, "PRIMARY KEY(");
            builder.append(")");
            return builder.toString();
        }
        return super.buildTableConstraint(columns);
    }

    private String quoteName(String name) {
        return DEFAULT_QUOTING.quoteIdentifierWithDot(this.encodeIdentifier(name, "\"", "\""));
    }
}
