/*
 * A mutable pair of statement and clause, saved as one entry, whose public fields are set
 * directly.
 */
package cdata.sql;

/** The statement and clause a SqlModifier was visiting, kept on its stack. */
public class SqlModifierStatus {
    public SqlStatement Statement;
    public CLAUSE_TYPE Clause;

    public SqlModifierStatus(SqlStatement statement, CLAUSE_TYPE clause) {
        Statement = statement;
        Clause = clause;
    }
}
