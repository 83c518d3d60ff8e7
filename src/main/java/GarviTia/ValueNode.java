/*
 * The value given at construction is remembered so that initialize can restore it. count starts at
 * 0 and grows by one per increment, and data is a free slot that initialize clears. Every value
 * getter reads getValue, so a subclass that overrides getValue changes isNull, getSqlType and
 * getValueTypeId with it.
 */
package GarviTia;

/**
 * The running value of an aggregate or window function in one frame: the value, the number of
 * values taken so far, and data a node keeps beside them. reset returns to the initial value.
 */
public abstract class ValueNode implements RowValueItem, Cloneable {
    private final Object initial;
    private Object value;
    private Object data;
    private long count;

    protected ValueNode(Object value) {
        this.initial = value;
        this.value = value;
    }

    protected void initialize() {
        this.value = this.initial;
        this.data = null;
        this.count = 0;
    }

    public void reset() {
        initialize();
    }

    public void setData(Object data) {
        this.data = data;
    }

    public Object getData() {
        return this.data;
    }

    /**
     * A node with the same state, which then changes on its own.
     */
    public ValueNode copy() {
        try {
            // Object.clone is shallow: the copy has its own fields, but data and an object value
            // are the same objects the original refers to.
            return (ValueNode) clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public long getCount() {
        return this.count;
    }

    public void increment() {
        this.count++;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    @Override
    public Object getValue() {
        return this.value;
    }

    @Override
    public Object getRawValue() {
        return getValue();
    }

    @Override
    public boolean isNull() {
        return getValue() == null;
    }

    @Override
    public int getSqlType() {
        return SqlTypeInfo.typeOf(getValue());
    }

    @Override
    public int getValueTypeId() {
        return ValueArithmetic.ValueType.of(getValue()).getId();
    }

    /**
     * How the given value compares with this node's: above 0 when it is greater.
     */
    public int compare(ValueHolder other, ConnectionContext context) {
        // The argument comes first, so a null node against a non-null other gives 1, since NULL
        // sorts first.
        return ValueArithmetic.compare(other.getValue(), getValue());
    }
}
