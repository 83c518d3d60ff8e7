/*
 * Parses and holds a DROP statement: the object kind, whether IF EXISTS was written, and the
 * target kept as the statement's table. The tokenizer constructor requires DROP, then reads the
 * kind, the optional IF EXISTS pair and the name, in that fixed order.
 */
package cdata.sql;

import GarviTia.ExpressionUtils;

/** DROP kind [IF EXISTS] name; the kind defaults to TABLE. */
public class SqlDropStatement extends SqlStatement {
    /**
     * This value is kept when the statement is built without parsing; the parsing constructor
     * always overwrites it.
     */
    private String targetType = "TABLE";
    private boolean ifExists;

    public SqlDropStatement(Dialect dialect) {
        super(dialect);
    }

    /** Parses DROP [TABLE | FUNCTION | PROCEDURE | other kind] [IF EXISTS] name. */
    public SqlDropStatement(SqlTokenizer tokens, Dialect dialect) throws Exception {
        super(dialect);
        tokens.EnsureNextIdentifier("DROP");
        targetType = ExpressionUtils.parseObjectType(tokens);
        if (tokens.LookaheadToken2().equals("IF")) {
            tokens.NextToken();
            // Once IF has been read, the next identifier must be EXISTS, and EnsureNextIdentifier
            // checks this.
            tokens.EnsureNextIdentifier("EXISTS");
            ifExists = true;
        }
        setTable(ExpressionUtils.parseTargetTable(tokens, dialect));
    }

    public String dropTargetType() {
        return targetType;
    }

    public boolean isIfExists() {
        return ifExists;
    }

    @Override
    public Object clone() {
        SqlDropStatement clone = new SqlDropStatement(null);
        clone.copyFrom(this);
        return clone;
    }

    @Override
    protected void copyFrom(SqlStatement other) {
        super.copyFrom(other);
        // Both fields are plain values, so assigning them is a full copy.
        targetType = ((SqlDropStatement) other).targetType;
        ifExists = ((SqlDropStatement) other).ifExists;
    }
}
