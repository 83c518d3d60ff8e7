package GarviTia;

import cdata.sql.ColumnInfo;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlColumn;
import cdata.sql.SqlExpression;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlTable;

/**
 * A column of a FROM table. It reads the value at the place in the joined row that QueryResolver
 * bound it to; a row too short for it (the empty side of an outer join) gives NULL, or null from
 * evaluateNullLiteral.
 */
public class CalculatedColumn extends QueryElement implements ColumnNode {
    private final SqlColumn column;
    private int ordinal = -1;
    private ColumnInfo info;

    public CalculatedColumn(SqlColumn column, QueryNode parent) {
        super(column.getColumnName(), parent);
        this.column = column;
    }

    @Override
    public SqlExpression getExpression() {
        return this.column;
    }

    @Override
    public SqlTable getTable() {
        return this.column.getTable();
    }

    @Override
    public String getColumnName() {
        return getName();
    }

    @Override
    public String getTableAlias() {
        return getTable() == null ? null : getTable().getAlias();
    }

    /**
     * The alias the statement gives the column; null without one.
     */
    @Override
    public String getAliasName() {
        return this.column.getAlias();
    }

    @Override
    public boolean needsBinding() {
        return false;
    }

    @Override
    public CalculatedColumn copy() throws Exception {
        return (CalculatedColumn) super.copy();
    }

    @Override
    public void bindColumn(int ordinal, ColumnInfo info) {
        this.ordinal = ordinal;
        this.info = info;
    }

    @Override
    public boolean hasSourceName() {
        return false;
    }

    @Override
    public String getSourceName() {
        return getName();
    }

    @Override
    public boolean isServerValue() {
        return false;
    }

    @Override
    public boolean isServerFunction() {
        return false;
    }

    @Override
    public boolean isPseudoColumn() {
        return false;
    }

    /**
     * The column under its own name, so the source's result names it so.
     */
    @Override
    public StringBuilder appendTo(StringBuilder builder) throws Exception {
        return builder.append(SqlBuilder.createBuilder().buildExpr(new SqlGeneralColumn(getTable(), getName())));
    }

    @Override
    public ColumnInfo getColumnInfo(int schemaType, int tableType) {
        return this.info;
    }

    @Override
    public RowValueItem evaluateLiteral(DataRow row) throws Exception {
        return this.ordinal < row.size() ? row.getNode(this.ordinal) : ConstantValues.NULL_VALUE;
    }

    @Override
    public RowValueItem evaluateNullLiteral(DataRow row) throws Exception {
        return this.ordinal < row.size() ? row.getNode(this.ordinal) : null;
    }
}
