/*
 * Normalizes write statements against the columns of their table. normalize checks appliesTo, then
 * applyRule wraps the statement in a SqlParser for modify, and modify gets the columns from
 * columnsOf before rewriting. Subclasses supply options and metadata through the protected
 * constructor and can override appliesTo and applyRule. The package constructors leave both null
 * and start a fresh error list, and together with setColumnInfos they decide which column source
 * columnsOf uses.
 */
package GarviTia;

import cdata.sql.ColumnInfo;
import cdata.sql.IDataMetadata;
import cdata.sql.NormalizationOptions;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlDeleteStatement;
import cdata.sql.SqlExpression;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlModifier;
import cdata.sql.SqlParser;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlUpdateStatement;
import cdata.sql.SqlValue;
import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;
import cdata.sql.SqlXsertStatement;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

/**
 * Base for statement rules. normalize runs applyRule only when appliesTo accepts the statement.
 * The errors list is supplied by the caller and shared. By itself it is the rule of write
 * statements (modify): their columns take the names the table gives them, and with column infos
 * set, literal values of bit and boolean columns become booleans.
 */
class StatementNormalizer {
    protected final NormalizationOptions options;
    protected final IDataMetadata metadata;
    /**
     * applyRule appends its failures here instead of throwing them.
     */
    protected final List<Exception> errors;

    private ConnectionContext2 connection;
    /**
     * Keyed by lower-case table alias or name; read only while columnInfos is unset.
     */
    private Hashtable<String, TableMetadata2> tables;
    /**
     * When set, this table's name is looked up in tables in place of the statement's own table.
     */
    private SqlTable table;
    private ColumnInfo[] columnInfos;

    protected StatementNormalizer(NormalizationOptions options, IDataMetadata metadata, List<Exception> errors) {
        this.options = options;
        this.metadata = metadata;
        this.errors = errors;
    }

    /** Reads the columns of the statement's table from the connection. */
    StatementNormalizer(ConnectionContext2 connection) {
        this(null, null, new ArrayList<Exception>());
        this.connection = connection;
    }

    /** Takes the columns of the table from its entry (alias or name, lower case) in tables. */
    StatementNormalizer(Hashtable tables, SqlTable table) {
        this(null, null, new ArrayList<Exception>());
        this.tables = tables;
        this.table = table;
    }

    /** The columns of the table the statement writes; their types turn literal bits into booleans. */
    public void setColumnInfos(ColumnInfo[] columnInfos) {
        this.columnInfos = columnInfos;
    }

    /** True when the statement changed. */
    public boolean modify(SqlParser parser) throws Exception {
        SqlStatement statement = parser.getStatement();
        if (!isWriteWithTable(statement)) {
            return false;
        }
        // With no column source there is nothing to match against, so the statement is left as it
        // is.
        ColumnInfo[] columns = columnsOf(statement.getTable());
        if (columns == null) {
            return false;
        }
        boolean modified = new SqlModifier() {
            @Override
            public SqlColumn modifyColumn(SqlColumn column) throws Exception {
                SqlColumn c = super.modifyColumn(column);
                ColumnInfo info = find(columns, c.getColumnName());
                if (!(c instanceof SqlGeneralColumn) || info == null) {
                    return c;
                }
                SqlExpression value = c.getValueExpr();
                SqlExpression converted = asBoolean(info, value);
                // The same object is returned when the name already has the table's spelling and
                // the value is unchanged; otherwise a new column carries the table's spelling, so
                // name becomes Name when the table defines Name.
                if (info.getColumnName().equals(c.getColumnName()) && converted == value) {
                    return c;
                }
                return new SqlGeneralColumn(c.getTable(), info.getColumnName(), c.getAlias(), converted);
            }
        }.modify(parser);
        // Literal rows of insert-style statements are converted here, pairing cell i with column
        // name i and stopping at the shorter of the two.
        if (statement instanceof SqlXsertStatement) {
            SqlCollection<SqlColumn> names = statement.getColumns();
            for (SqlExpression[] row : ((SqlXsertStatement) statement).getValues()) {
                for (int i = 0; i < row.length && i < names.size(); i++) {
                    // find gives null for an unknown name, and asBoolean then returns the cell
                    // unchanged.
                    SqlExpression converted = asBoolean(find(columns, names.get(i).getColumnName()), row[i]);
                    // Reference comparison is enough, because asBoolean returns the same object
                    // whenever it converts nothing.
                    modified |= converted != row[i];
                    row[i] = converted;
                }
            }
        }
        return modified;
    }

    private ColumnInfo[] columnsOf(SqlTable target) throws Exception {
        // Priority is explicit columnInfos, then the tables map, then the connection, then
        // metadata; a missing tables entry returns null without trying the rest.
        if (columnInfos != null) {
            return columnInfos;
        }
        if (tables != null) {
            TableMetadata2 found = tables.get((table != null ? table : target).getValidName().toLowerCase(Locale.ROOT));
            return found == null ? null : found.toArray();
        }
        if (connection != null) {
            return connection.getTable(target.getCatalog(), target.getSchema(), target.getName(), true, false).toArray();
        }
        // metadata is null for both package constructors, so those reach null here.
        return metadata == null ? null : metadata.getColumnMetadata(target.getCatalog(), target.getSchema(), target.getName());
    }

    /**
     * Returns the first column whose name matches ignoring case, or null for an unknown name or an
     * empty array.
     */
    private static ColumnInfo find(ColumnInfo[] columns, String name) {
        for (ColumnInfo column : columns) {
            if (column.getColumnName().equalsIgnoreCase(name)) {
                return column;
            }
        }
        return null;
    }

    /** A literal number or text for a bit or boolean column, as a boolean; other values as they are. */
    private SqlExpression asBoolean(ColumnInfo column, SqlExpression value) {
        // Parameter placeholders, non-literal expressions, unknown columns and columns of other
        // types pass through, as does every value when setColumnInfos was never called.
        if (columnInfos == null || column == null || !(value instanceof SqlValueExpression) || ((SqlValueExpression) value).getParameterName() != null
                || (column.getDataType() != Types.BIT && column.getDataType() != Types.BOOLEAN)) {
            return value;
        }
        SqlValue v = value.evaluate();
        if (v.getValueType() != SqlValueType.NUMBER && v.getValueType() != SqlValueType.STRING) {
            return value;
        }
        // For example, a literal 1 or a text literal in a BIT column becomes a BOOLEAN value via
        // getValueAsBool, with false as its fallback.
        return new SqlValueExpression(new SqlValue(SqlValueType.BOOLEAN, v.getValueAsBool(false)));
    }

    public void normalize(SqlStatement statement) {
        if (!this.appliesTo(statement)) {
            return;
        }
        this.applyRule(statement);
    }

    protected void applyRule(SqlStatement statement) {
        try {
            modify(new SqlParser(statement));
        } catch (Exception e) {
            errors.add(e);
        }
    }

    protected boolean appliesTo(SqlStatement statement) {
        return isWriteWithTable(statement);
    }

    /**
     * True only for a query statement with at least one column and a table.
     */
    protected static boolean isQueryWithColumnsAndTable(SqlStatement statement) {
        boolean result = true;
        if (!(statement instanceof SqlQueryStatement)) {
            return false;
        }
        if (statement.getColumns().size() == 0) {
            result = false;
        }
        if (statement.getTable() == null) {
            result = false;
        }
        return result;
    }

    protected static boolean isWriteWithTable(SqlStatement statement) {
        if (statement instanceof SqlXsertStatement || statement instanceof SqlUpdateStatement || statement instanceof SqlDeleteStatement) {
            // A delete needs only a table, while insert-style and update statements also need at
            // least one column.
            return (statement.getColumns().size() != 0 || statement instanceof SqlDeleteStatement) && statement.getTable() != null;
        }
        return false;
    }

    public NormalizationOptions getOptions() {
        return this.options;
    }
}
