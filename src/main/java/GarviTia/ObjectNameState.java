/*
 * Mutable holder for the parts of a parsed object name (catalog, schema, table, alias, quote
 * character and prefix), each kept in its own FrameLogger. It also holds start and end offsets.
 * reset, which the constructor calls, clears every part and sets both offsets back to -1.
 */
package GarviTia;

public class ObjectNameState
implements Cloneable {
    private FrameLogger catalog = new FrameLogger();
    private FrameLogger schema = new FrameLogger();
    private FrameLogger table = new FrameLogger();
    private FrameLogger alias = new FrameLogger();
    private FrameLogger quoteChar = new FrameLogger();
    private FrameLogger prefix = new FrameLogger();
    private long startOffset;
    private long endOffset;

    public ObjectNameState() {
        this.reset();
    }

    public void reset() {
        // -1 marks an offset that has not been set.
        this.startOffset = -1L;
        this.endOffset = -1L;
        this.catalog.clear();
        this.schema.clear();
        this.table.clear();
        this.alias.clear();
        this.quoteChar.clear();
        this.prefix.clear();
    }

    public String getCatalog() {
        return this.catalog.getString();
    }

    public void setCatalog(String val) {
        this.catalog.setString(val);
    }

    public String getSchema() {
        return this.schema.getString();
    }

    public void setSchema(String val) {
        this.schema.setString(val);
    }

    public void setTable(String val) {
        this.table.setString(val);
    }

    public String getAlias() {
        return this.alias.getString();
    }

    public void setAlias(String val) {
        this.alias.setString(val);
    }

    public void setQuoteChar(String quoteChar) {
        this.quoteChar.setString(quoteChar);
    }

    public void setPrefix(String prefix) {
        this.prefix.setString(prefix);
    }

    public void setStartOffset(long val) {
        this.startOffset = val;
    }

    public void setEndOffset(long val) {
        this.endOffset = val;
    }

    /**
     * super.clone copies field references, so a clone shares the same FrameLogger objects, and
     * setting a part on either object changes both.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
