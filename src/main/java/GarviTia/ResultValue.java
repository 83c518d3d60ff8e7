/*
 * Wraps one value with its SQL type and the value as given; the three-argument constructor
 * converts between RsbDateTime and Timestamp so the stored value follows the row's time option.
 */
package GarviTia;

import java.sql.Timestamp;

/**
 * A value computed or read for a row. With the row's options, date and time values are made
 * RsbDateTime (useRsbTime) or JDBC timestamps (otherwise); the raw value keeps what was given. A
 * type of -99 (unknown) is taken from the value.
 */
public class ResultValue implements RowValueItem {
    private final Object raw;
    private final Object value;
    private final int sqlType;

    public ResultValue(Object value) {
        this.raw = value;
        this.value = value;
        this.sqlType = SqlTypeInfo.typeOf(value);
    }

    public ResultValue(Object value, int sqlType, boolean useRsbTime) {
        this.raw = value;
        // Any java.util.Date, including java.sql.Timestamp and java.sql.Date, is taken by its
        // millisecond time, so nanoseconds below the millisecond are dropped.
        if (useRsbTime && value instanceof java.util.Date) {
            this.value = new RsbDateTime(((java.util.Date) value).getTime());
        } else if (!useRsbTime && value instanceof RsbDateTime) {
            this.value = new Timestamp(((RsbDateTime) value).toDate().getTime());
        } else {
            this.value = value;
        }
        // The type comes from the converted value, so -99 with a Timestamp and useRsbTime gives
        // RsbDateTime's type.
        this.sqlType = sqlType == -99 ? SqlTypeInfo.typeOf(this.value) : sqlType;
    }

    @Override
    public boolean isNull() {
        return this.value == null;
    }

    @Override
    public Object getValue() {
        return this.value;
    }

    @Override
    public Object getRawValue() {
        return this.raw;
    }

    @Override
    public int getSqlType() {
        return this.sqlType;
    }

    @Override
    public int getValueTypeId() {
        return ValueArithmetic.ValueType.of(this.value).getId();
    }
}
