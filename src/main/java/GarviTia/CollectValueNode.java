/*
 * Aggregates values by appending each formatted value to the running text.
 */
package GarviTia;

import java.util.List;

/**
 * STRING_AGG: the values' text joined by the separator given as first extra argument (a comma
 * without one).
 */
public class CollectValueNode extends ValueNode {
    public CollectValueNode() {
        super(null);
    }

    public void add(ValueHolder element, List<ValueHolder> extra, ConnectionContext context) {
        String text = TypeConverter.DEFAULT.format(element.getValue());
        ValueHolder separator = extra == null || extra.isEmpty() ? null : extra.get(0);
        String sep = separator == null || separator.isNull() ? "," : TypeConverter.DEFAULT.format(separator.getValue());
        // The first value becomes the text with no separator, and each later value is prefixed by
        // the separator; for example a and b with ";" give a;b.
        setValue(isNull() ? text : getValue() + sep + text);
    }
}
