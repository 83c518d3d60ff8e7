package cdata.sql;

/**
 * Converts the values of a query between the types of the source and of the client.
 */
public interface IValueConverter {
}
