/*
 * Mutable bound parameter. The name and type are fixed when it is built, while the value and
 * direction can change between executions. getValueAsString formats the current value through the
 * shared default TypeConverter.
 */
package cdata.sql;

import GarviTia.TypeConverter;
import java.sql.Types;

/**
 * A parameter bound to a statement: its name ("@p1", "p1" ...), java.sql.Types code and value.
 * Direction 1 is input, 3 the return value of a procedure call.
 */
public class QueryParameter {
    private final String name;
    private final int dataType;
    private Object value;
    /**
     * Starts as 1, input; only setDirection changes it.
     */
    private int direction = 1;

    public QueryParameter(String name, int dataType, Object value) {
        this.name = name;
        this.dataType = dataType;
        this.value = value;
    }

    /**
     * The type is VARCHAR (12).
     */
    public QueryParameter(String name, Object value) {
        // Values given this way are typed as text whatever their Java class.
        this(name, Types.VARCHAR, value);
    }

    public String getName() { return this.name; }

    public int getDataType() { return this.dataType; }

    public int getDirection() { return this.direction; }

    public void setDirection(int direction) { this.direction = direction; }

    public Object getOriginalValue() { return this.value; }

    /**
     * Replaces the value without checking it against dataType.
     */
    public void setValue(Object value) { this.value = value; }

    /**
     * The value as text, null for null.
     */
    public String getValueAsString() {
        return TypeConverter.DEFAULT.format(this.value);
    }
}
