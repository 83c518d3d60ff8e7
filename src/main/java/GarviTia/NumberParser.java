/*
 * Reports an invalid numeric value as an invalid argument of the named function, by handing both
 * texts to the inherited check.
 */
package GarviTia;

/**
 * The second name of MathHelper.
 */
public class NumberParser extends MathHelper {
    public static void reportInvalidNumber(String function, String value) throws SqlException {
        reportInvalidArgument(function, value);
    }
}
