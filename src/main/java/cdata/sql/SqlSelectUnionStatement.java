/*
 * Models two queries joined by UNION or UNION ALL, with longer chains nested on the right, so a
 * UNION b UNION c has left a and right (b UNION c). It has no select list of its own and uses the
 * left query's columns. Visiting and cloning walk both sides.
 */
package cdata.sql;

/** left UNION [ALL] right; the right side may itself be a union. Its columns are the left side's. */
public class SqlSelectUnionStatement extends SqlQueryStatement {
    private SqlQueryStatement left;
    private SqlQueryStatement right;
    /**
     * Stays UNION until setUnionType changes it.
     */
    private UnionType unionType = UnionType.UNION;

    public SqlSelectUnionStatement(SqlQueryStatement left, Dialect dialect) {
        super(dialect);
        this.left = left;
    }

    public SqlQueryStatement getLeft() {
        return left;
    }

    public SqlQueryStatement getRight() {
        return right;
    }

    public void setRight(SqlQueryStatement right) {
        this.right = right;
    }

    public UnionType getUnionType() {
        return unionType;
    }

    public void setUnionType(UnionType unionType) {
        this.unionType = unionType;
    }

    @Override
    public SqlCollection<SqlColumn> getColumns() {
        // Uses the inherited list only while left is null, as in the clone before copyFrom runs.
        return left == null ? super.getColumns() : left.getColumns();
    }

    @Override
    public boolean isAsteriskQuery() {
        // True when either side selects *, checked down through any nested right union.
        return left != null && left.isAsteriskQuery() || right != null && right.isAsteriskQuery();
    }

    /** Visits the union, then both sides. */
    @Override
    public void accept(ISqlQueryVisitor visitor) throws Exception {
        visitor.visit(this);
        if (left != null)
            left.accept(visitor);
        if (right != null)
            right.accept(visitor);
    }

    @Override
    public Object clone() {
        // Both sides and the dialect start null, and copyFrom fills them with deep copies.
        SqlSelectUnionStatement clone = new SqlSelectUnionStatement(null, null);
        clone.copyFrom(this);
        return clone;
    }

    @Override
    protected void copyFrom(SqlStatement other) {
        super.copyFrom(other);
        SqlSelectUnionStatement o = (SqlSelectUnionStatement) other;
        left = SqlExpression.copy(o.left);
        right = SqlExpression.copy(o.right);
        unionType = o.unionType;
    }
}
