/*
 * Keeps a running AND of the values fed to EVERY, then converts the result to the requested SQL
 * type. It starts from null, so the first value sets the result alone.
 */
package GarviTia;

import java.math.BigDecimal;
import java.sql.Types;

/**
 * EVERY: true while every value taken is true (a number is true when not 0). The result is then
 * given as the function's type: a bit, a number 1 or 0.
 */
public class BoolValueNode extends ValueNode {
    public BoolValueNode() {
        super(null);
    }

    /**
     * A value holder is taken into the running AND; any other value replaces it.
     */
    @Override
    public void setValue(Object value) {
        if (value instanceof ValueHolder) {
            Object v = ((ValueHolder) value).getValue();
            // Booleans are used as they are, and any other value must be a Number. For example, 0
            // and 0.0 are false, and 2 is true.
            boolean truth = v instanceof Boolean ? (Boolean) v : ((Number) v).doubleValue() != 0;
            // Once the stored value is false it stays false. The starting null counts as true, so
            // it does not force false.
            value = Boolean.valueOf(truth && !Boolean.FALSE.equals(getValue()));
        }
        super.setValue(value);
    }

    public void applyResultType(int type, ConnectionContext context) {
        // Expects a Boolean already stored. With no values taken, the stored null makes the
        // unboxing throw.
        boolean truth = (Boolean) getValue();
        switch (type) {
            case Types.BIT: case Types.BOOLEAN: return;
            case Types.DECIMAL: case Types.NUMERIC: super.setValue(truth ? BigDecimal.ONE : BigDecimal.ZERO); return;
            case Types.REAL: case Types.FLOAT: case Types.DOUBLE: super.setValue(Double.valueOf(truth ? 1 : 0)); return;
            case Types.BIGINT: super.setValue(Long.valueOf(truth ? 1 : 0)); return;
            // Every type not listed, such as INTEGER, becomes an Integer 1 or 0.
            default: super.setValue(Integer.valueOf(truth ? 1 : 0));
        }
    }
}
