/*
 * Holds raw statement text to be sent unchanged, with no parsed structure. The tokenizer
 * constructor takes the text from the tokenizer instead of reading tokens.
 */
package cdata.sql;

/** Statement text that is sent to the source unchanged. */
public class SqlPassThroughStatement extends SqlStatement {
    private String text;

    public SqlPassThroughStatement(String text, Dialect dialect) {
        super(dialect);
        this.text = text;
    }

    /** Keeps the tokenizer's whole text. */
    public SqlPassThroughStatement(SqlTokenizer tokenizer, Dialect dialect) {
        this(tokenizer.getText(), dialect);
    }

    public String getText() {
        return text;
    }

    @Override
    public Object clone() {
        // The cast selects the text constructor over the tokenizer one, and copyFrom then sets the
        // text.
        SqlPassThroughStatement clone = new SqlPassThroughStatement((String) null, null);
        clone.copyFrom(this);
        return clone;
    }

    @Override
    protected void copyFrom(SqlStatement other) {
        super.copyFrom(other);
        text = ((SqlPassThroughStatement) other).text;
    }
}
