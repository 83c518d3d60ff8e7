/*
 * Represents a parenthesised row of values that is both a query-tree node and a value. The row is
 * null only when every element is null, and its value is the list of element values in order.
 * compareRows orders two rows element by element. Its SQL type and value type are both reported as
 * OTHER.
 */
package GarviTia;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A row value (a, b, ...): a list of values that is itself a value and a node of the tree. Rows
 * compare value by value, in order; a shorter row sorts first.
 */
public class ExpressionList extends QueryElement implements RowValueItem, Iterable<RowValueItem> {
    private final List<RowValueItem> values = new ArrayList<RowValueItem>();

    public ExpressionList(String text, QueryNode parent) {
        super(text, parent);
    }

    public void addValue(RowValueItem value) {
        this.values.add(value);
    }

    @Override
    public Iterator<RowValueItem> iterator() {
        return this.values.iterator();
    }

    /**
     * Below 0 when this row sorts before the other; a single value compares as a row of one.
     */
    public int compareRows(RowValueItem other, ConnectionContext context) {
        // A non-list operand is treated as a one-element row, and a null operand becomes the NULL
        // constant, so there is always something to compare.
        Iterator<RowValueItem> others = other instanceof ExpressionList ? ((ExpressionList) other).iterator()
            : Collections.singletonList(other == null ? ConstantValues.NULL_VALUE : other).iterator();
        // Example: (1, 2) against (1, 3) returns the sign of comparing 2 with 3. (1, 2) against
        // (1) returns 1 because the other row ran out first, and (1) against (1, 2) ends at the
        // final -1.
        for (RowValueItem value : this) {
            if (!others.hasNext()) {
                return 1;
            }
            int c = ValueArithmetic.compare(value.getValue(), others.next().getValue());
            if (c != 0) {
                return c;
            }
        }
        return others.hasNext() ? -1 : 0;
    }

    @Override
    public boolean isNull() {
        // An empty row counts as null, because the loop finds no non-null element.
        for (RowValueItem value : this) {
            if (!value.isNull()) {
                return false;
            }
        }
        return true;
    }

    /**
     * The values as a list.
     */
    @Override
    public Object getValue() {
        // A fresh list on each call, holding each element's getValue result, so nested rows give
        // nested lists.
        List<Object> list = new ArrayList<Object>();
        for (RowValueItem value : this) {
            list.add(value.getValue());
        }
        return list;
    }

    @Override
    public Object getRawValue() {
        return getValue();
    }

    @Override
    public int getSqlType() {
        return Types.OTHER;
    }

    @Override
    public int getValueTypeId() {
        return ValueArithmetic.ValueType.OTHER.getId();
    }
}
