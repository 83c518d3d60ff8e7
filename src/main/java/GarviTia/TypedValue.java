/*
 * Passes the value, SQL type and useRsbTime flag unchanged to ResultValue.
 */
package GarviTia;

/**
 * A value read from a source's result, with the column's type.
 */
public class TypedValue extends ResultValue {
    public TypedValue(Object value, int sqlType, boolean useRsbTime) {
        super(value, sqlType, useRsbTime);
    }
}
