/*
 * Parses one ALTER TABLE statement into a target table and a single AlterTableAction subclass
 * chosen by the verb after the table name. The constructor consumes tokens strictly left to right,
 * so each optional keyword must be tested with a lookahead before it is read. SqlBuilder later
 * reads isIfExists, the table and the action to print the statement again; clone goes through
 * copyFrom so a subclass copy and this one share the same copying steps.
 */
package cdata.sql;

import GarviTia.ExpressionUtils;

/** ALTER TABLE [IF EXISTS] t action. */
public class SqlAlterTableStatement extends SqlStatement {
    private boolean ifExists;
    private AlterTableAction alterTableAction;

    public SqlAlterTableStatement(Dialect dialect) {
        super(dialect);
    }

    /**
     * For building an action in code: no dialect and no table, so setTable must be called before
     * the statement is printed.
     */
    public SqlAlterTableStatement(boolean ifExists, AlterTableAction action) {
        super(null);
        this.ifExists = ifExists;
        this.alterTableAction = action;
    }

    /**
     * Parses ALTER TABLE [IF EXISTS] t ADD [COLUMN] [IF NOT EXISTS] definition, ... | DROP [COLUMN]
     * name, ... | ALTER [COLUMN] definition | RENAME COLUMN a TO b | RENAME TO name.
     */
    public SqlAlterTableStatement(SqlTokenizer tokens, Dialect dialect) throws Exception {
        super(dialect);
        tokens.EnsureNextIdentifier("ALTER");
        tokens.EnsureNextIdentifier("TABLE");
        // LookaheadToken2 only peeks, so IF is consumed on the next line only when it is present;
        // without it the next token is taken as the table name.
        ifExists = tokens.LookaheadToken2().equals("IF");
        if (ifExists) {
            tokens.NextToken();
            tokens.EnsureNextIdentifier("EXISTS");
        }
        // parseTargetTable must stop at the verb, since the next NextToken reads it as ADD, DROP,
        // ALTER or RENAME.
        setTable(ExpressionUtils.parseTargetTable(tokens, dialect));
        SqlToken verb = tokens.NextToken();
        // The optional COLUMN keyword is consumed for every verb before branching, so the RENAME
        // branches below tell RENAME COLUMN from RENAME TO by this flag alone.
        boolean column = tokens.LookaheadToken2().equals("COLUMN");
        if (column) {
            tokens.NextToken();
        }
        // One collection serves every branch; the RENAME branches leave it empty.
        SqlCollection<SqlColumnDefinition> definitions = new SqlCollection<SqlColumnDefinition>();
        if (verb.equals("ADD")) {
            // IF NOT EXISTS is only recognised after ADD, and after COLUMN when that is present:
            // ADD COLUMN IF NOT EXISTS c INT.
            boolean ifNotExists = tokens.LookaheadToken2().equals("IF");
            if (ifNotExists) {
                tokens.NextToken();
                tokens.EnsureNextIdentifier("NOT");
                tokens.EnsureNextIdentifier("EXISTS");
            }
            // do/while forces at least one definition, then repeats while a comma follows: ADD a
            // INT, b TEXT yields two definitions.
            do {
                definitions.add(ExpressionUtils.parseColumnDefinition(tokens));
            } while (ExpressionUtils.skip(tokens, ","));
            alterTableAction = new AddColumnAction(definitions, column, ifNotExists);
        } else if (verb.equals("DROP")) {
            // Only the names are kept; each becomes a definition with no type, which is all
            // SqlBuilder prints for a drop.
            for (SqlColumn name : ExpressionUtils.parseColumnList(tokens, this)) {
                SqlColumnDefinition definition = new SqlColumnDefinition();
                definition.ColumnName = name.getColumnName();
                definitions.add(definition);
            }
            alterTableAction = new DropColumnAction(definitions, column);
        } else if (verb.equals("ALTER")) {
            // Exactly one definition is read; a comma after it is not consumed here.
            definitions.add(ExpressionUtils.parseColumnDefinition(tokens));
            alterTableAction = new AlterColumnAction(definitions);
        } else if (verb.equals("RENAME") && column) {
            // Only the first column of each list is used, and both casts need the parsed columns
            // to be SqlGeneralColumn.
            SqlColumn from = ExpressionUtils.parseColumnList(tokens, this).get(0);
            tokens.EnsureNextIdentifier("TO");
            SqlColumn to = ExpressionUtils.parseColumnList(tokens, this).get(0);
            alterTableAction = new ReNameColumnAction((SqlGeneralColumn) from, (SqlGeneralColumn) to);
        } else if (verb.equals("RENAME")) {
            tokens.EnsureNextIdentifier("TO");
            alterTableAction = new ReNameTableAction(ExpressionUtils.parseTable(tokens, dialect));
        } else {
            // Any other verb, including RENAME COLUMN without TO forms handled above, ends parsing
            // with a malformed-SQL error naming the token.
            throw tokens.MalformedSql("Unexpected token encountered: [" + verb + "].");
        }
    }

    public boolean isIfExists() {
        return ifExists;
    }

    public AlterTableAction getAlterTableAction() {
        return alterTableAction;
    }

    public void setAlterTableAction(AlterTableAction alterTableAction) {
        this.alterTableAction = alterTableAction;
    }

    @Override
    public Object clone() {
        // The null dialect is only a placeholder; copyFrom then brings over the base statement's
        // state and this class's two fields.
        SqlAlterTableStatement clone = new SqlAlterTableStatement(null);
        clone.copyFrom(this);
        return clone;
    }

    @Override
    protected void copyFrom(SqlStatement other) {
        super.copyFrom(other);
        SqlAlterTableStatement o = (SqlAlterTableStatement) other;
        ifExists = o.ifExists;
        // The action is replaced with what SqlExpression.copy returns, so the clone does not hold
        // the same action reference.
        alterTableAction = SqlExpression.copy(o.alterTableAction);
    }
}
