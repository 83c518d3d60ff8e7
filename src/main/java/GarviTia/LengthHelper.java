/*
 * Gives the length of the value as decimal text, so "abc" gives "3", and null for null.
 */
package GarviTia;

/**
 * The length formatter: the number of characters of the value.
 */
public class LengthHelper {
    public String evaluate(String value, String[] args) throws SqlException {
        return value == null ? null : String.valueOf(value.length());
    }
}
