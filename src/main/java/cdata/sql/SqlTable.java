/*
 * Describes one FROM item and, through its join, the rest of the chain after it. Every field
 * except the pseudo flag is fixed at construction, so changing a table means building a new one.
 * Each constructor fills a different set of fields, and the kind of item is read back from which
 * field is set: a query, a nested join, a table-valued function, or none of these for a named
 * table. getValidName gives the lookup name used by statement resolution, and the full-name
 * methods build the qualified name, quoted or not.
 */
package cdata.sql;

/**
 * A FROM-clause item and the head of its join chain: a named table [catalog.][schema.]name, a
 * nested query (derived table), a nested join, a table-valued function or a pseudo table (the
 * result of a pivot or cross apply), with an optional join to the next table, CROSS APPLY chain
 * and PIVOT. A nested query or nested join takes its alias as name.
 */
public class SqlTable implements ISqlCloneable, ISqlElement {
    private final String catalog;
    private final String schema;
    private final String name;
    private final String alias;
    private final SqlJoin join;
    private final SqlTable nestedJoin;
    private final SqlQueryStatement query;
    private final SqlTableValues tableValueFunction;
    private final SqlCrossApply crossApply;
    private final SqlPIVOT pivot;
    /**
     * Not final: set only by createPseudoTable and carried over by clone.
     */
    private boolean pseudo;

    public SqlTable(String name) {
        this(null, null, name, null);
    }

    public SqlTable(String name, String alias) {
        this(null, null, name, alias);
    }

    public SqlTable(String catalog, String schema, String name) {
        this(catalog, schema, name, null);
    }

    public SqlTable(String catalog, String schema, String name, String alias) {
        this(catalog, schema, name, alias, null, null, null, null, null, null);
    }

    public SqlTable(String catalog, String schema, String name, String alias, SqlJoin join, SqlTable nestedJoin,
            SqlQueryStatement query, SqlTableValues tableValueFunction, SqlCrossApply crossApply, SqlPIVOT pivot) {
        this.catalog = catalog;
        this.schema = schema;
        this.name = name;
        this.alias = alias;
        this.join = join;
        this.nestedJoin = nestedJoin;
        this.query = query;
        this.tableValueFunction = tableValueFunction;
        this.crossApply = crossApply;
        this.pivot = pivot;
    }

    /** parts holds {catalog, schema}, as getParts gives them. */
    public SqlTable(String[] parts, String name, String alias, SqlJoin join, SqlTable nestedJoin,
            SqlQueryStatement query, SqlTableValues tableValueFunction, SqlCrossApply crossApply, SqlPIVOT pivot) {
        // A non-null parts array needs at least two entries, catalog then schema.
        this(parts == null ? null : parts[0], parts == null ? null : parts[1], name, alias, join, nestedJoin, query,
                tableValueFunction, crossApply, pivot);
    }

    public SqlTable(SqlQueryStatement query, String alias) {
        // The alias is also used as the name, so getName of a derived table returns its alias.
        this(query, alias, alias);
    }

    public SqlTable(SqlQueryStatement query, String name, String alias) {
        this(null, null, name, alias, null, null, query, null, null, null);
    }

    public SqlTable(String alias, SqlTable nestedJoin) {
        this(null, null, alias, alias, null, nestedJoin, null, null, null, null);
    }

    public SqlTable(SqlTableValues tableValueFunction) {
        // The function must not be null, because its name and alias are read here.
        this(null, null, tableValueFunction.getName(), tableValueFunction.getAlias(), null, null, null,
                tableValueFunction, null, null);
    }

    /** A named table that stands for the result of a pivot or cross apply. */
    public static SqlTable createPseudoTable(String name) {
        SqlTable table = new SqlTable(name);
        table.pseudo = true;
        return table;
    }

    public String getCatalog() {
        return catalog;
    }

    public String getSchema() {
        return schema;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    /** {catalog, schema}. */
    public String[] getParts() {
        return new String[] { catalog, schema };
    }

    public boolean hasAlias() {
        // An empty alias counts as none, so getValidName then uses the name.
        return alias != null && alias.length() > 0;
    }

    /** The name to look the table up by: the alias when there is one, else the name. */
    public String getValidName() {
        return hasAlias() ? alias : name;
    }

    /** catalog.schema.name, leaving out empty parts. */
    public String getFullName() {
        // A null builder tells fullName not to quote, so the quote characters are ignored.
        return fullName(null, (char) 0, (char) 0);
    }

    /** Like getFullName, each part quoted with open and close; a close quote inside is doubled. */
    public String getFullName(char open, char close) {
        return fullName(new StringBuilder(), open, close);
    }

    /**
     * quoted only signals that quoting is wanted and is never written to; the text is built in sb.
     */
    private String fullName(StringBuilder quoted, char open, char close) {
        StringBuilder sb = new StringBuilder();
        for (String part : new String[] { catalog, schema, name }) {
            // Null or empty parts are skipped together with their dot, e.g. catalog null, schema
            // dbo and name t give dbo.t.
            if (part == null || part.length() == 0)
                continue;
            if (sb.length() > 0)
                sb.append('.');
            if (quoted == null) {
                sb.append(part);
            } else {
                sb.append(open);
                for (char c : part.toCharArray()) {
                    // Doubling the close quote keeps it inside the part: with [ and ], the name
                    // a]b becomes [a]]b].
                    if (c == close)
                        sb.append(c);
                    sb.append(c);
                }
                sb.append(close);
            }
        }
        return sb.toString();
    }

    public SqlJoin getJoin() {
        return join;
    }

    public boolean hasJoin() {
        return join != null;
    }

    public SqlTable getNestedJoin() {
        return nestedJoin;
    }

    public SqlQueryStatement getQuery() {
        return query;
    }

    public SqlTableValues getTableValueFunction() {
        return tableValueFunction;
    }

    public SqlCrossApply getCrossApply() {
        return crossApply;
    }

    public boolean hasCrossApply() {
        return crossApply != null;
    }

    public SqlPIVOT getPivot() {
        return pivot;
    }

    public boolean isNestedQueryTable() {
        return query != null;
    }

    public boolean isNestedJoinTable() {
        return nestedJoin != null;
    }

    public boolean isFunctionValueTable() {
        return tableValueFunction != null;
    }

    public boolean isPseudoTable() {
        return pseudo;
    }

    /** A real named table: not nested, not a function, not a pseudo table. */
    public boolean isSourceTable() {
        // The pseudo flag is checked as well, so a pseudo table, though built from a plain name,
        // is not a source table.
        return !isNestedQueryTable() && !isNestedJoinTable() && !isFunctionValueTable() && !pseudo;
    }

    public void accept(ISqlQueryVisitor visitor) throws Exception {
        visitor.visit(this);
    }

    /** Deep copy; the immutable table-valued function is shared. */
    @Override
    public Object clone() {
        // join, nested join, query, cross apply and pivot are cloned; catalog, schema, name and
        // alias are strings.
        SqlTable clone = new SqlTable(catalog, schema, name, alias, SqlExpression.copy(join),
                SqlExpression.copy(nestedJoin), SqlExpression.copy(query), tableValueFunction,
                SqlExpression.copy(crossApply), SqlExpression.copy(pivot));
        clone.pseudo = pseudo;
        return clone;
    }
}
