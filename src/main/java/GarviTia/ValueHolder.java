/*
 * Declares only getters. ValueArithmetic.add, for example, takes two of these and returns a new
 * one.
 */
package GarviTia;

/**
 * A value the engine computes with: the Java value, the value as it came (before any conversion),
 * its java.sql.Types code and the ValueArithmetic.ValueType id of the Java value.
 */
public interface ValueHolder {
    boolean isNull();

    Object getValue();

    Object getRawValue();

    int getSqlType();

    int getValueTypeId();
}
