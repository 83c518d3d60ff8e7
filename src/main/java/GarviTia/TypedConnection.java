/*
 * Exposes one TypeConverter from a connection.
 */
package GarviTia;

/**
 * A connection with its own value converter.
 */
public interface TypedConnection {
    TypeConverter getTypeConverter();
}
