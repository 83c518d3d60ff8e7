/*
 * Plain field holder for one column definition; IsNullable starts true and IsKey false until a
 * caller sets them.
 */
package cdata.sql;

/** One column of CREATE TABLE, ALTER TABLE or CROSS APPLY ... WITH; size and scale are kept as text. */
public class SqlColumnDefinition implements ISqlCloneable, Cloneable {
    public String ColumnName;
    public String DataType;
    public String ColumnSize;
    public String Scale;
    public boolean IsKey;
    public boolean IsNullable = true;

    public SqlColumnDefinition() {
    }

    @Override
    public Object clone() {
        try {
            // A field-by-field copy is enough because every field is a String or a boolean.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
