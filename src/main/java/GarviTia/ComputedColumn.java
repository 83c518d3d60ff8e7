/*
 * Defines a result column whose value a subclass computes from the child nodes it holds as a
 * TreeNode. prepare must run before getColumnInfo, which otherwise returns null; it caches what
 * buildColumnInfo gives and ignores the schema and table types asked for. Each evaluation first
 * records the row as owner, then delegates to evaluateValue or evaluateNullable, so a subclass can
 * read getOwner during the call.
 */
package GarviTia;

import cdata.sql.ColumnInfo;
import cdata.sql.SqlFormulaColumn;

import java.util.Collections;
import java.util.List;

/**
 * A column computed from its argument nodes for each row. Preparing it builds its metadata once;
 * while it evaluates a row, that row is its owner.
 */
public abstract class ComputedColumn extends QueryElement implements TreeNode {
    private final SqlFormulaColumn column;
    private ColumnInfo info;
    private DataRow owner;

    protected ComputedColumn(SqlFormulaColumn column, String name, QueryNode table) {
        super(name, table);
        this.column = column;
    }

    protected abstract ColumnInfo buildColumnInfo(ConnectionContext context) throws Exception;

    public abstract void setWidth(int width);

    public abstract int getWidth();

    protected abstract RowValueItem evaluateValue(DataRow row) throws Exception;

    /**
     * Like evaluateValue, for a row whose arguments may be missing (null).
     */
    protected abstract RowValueItem evaluateNullable(DataRow row) throws Exception;

    /**
     * Appends the argument when old is null, else puts it in old's place.
     */
    public void addArgument(TreeNode old, TreeNode argument) {
        replaceChild(old, argument);
    }

    public List<TreeNode> getArguments() {
        // Never null: a node with no children yet reports an empty, immutable list.
        return getChildren() == null ? Collections.<TreeNode>emptyList() : getChildren();
    }

    public String getColumnName() {
        return getName();
    }

    @Override
    public String getAliasName() {
        // An empty alias counts as none, so the column falls back to its own name.
        return StringUtils.isNullOrEmpty(this.column.getAlias()) ? getName() : this.column.getAlias();
    }

    public DataRow getOwner() {
        return this.owner;
    }

    @Override
    public void prepare(ConnectionContext context) throws Exception {
        this.info = buildColumnInfo(context);
    }

    @Override
    public ColumnInfo getColumnInfo(int schemaType, int tableType) {
        return this.info;
    }

    @Override
    public RowValueItem evaluateLiteral(DataRow row) throws Exception {
        // Set before evaluating so getOwner gives the current row; it stays set after the call
        // returns.
        this.owner = row;
        return evaluateValue(row);
    }

    @Override
    public RowValueItem evaluateNullLiteral(DataRow row) throws Exception {
        this.owner = row;
        return evaluateNullable(row);
    }
}
