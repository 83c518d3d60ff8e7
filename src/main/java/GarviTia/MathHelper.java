/*
 * Static helpers for the math formatters: parsing into a one-element out array, raising
 * FileSystemException for a bad number, and converting degrees.
 */
package GarviTia;

/**
 * Number parsing and conversions of the math formatters.
 */
public class MathHelper {
    /**
     * Parses an invariant number into out[0]; false when the text is not a number.
     */
    public static boolean tryParseDouble(String text, double[] out) {
        try {
            // Catching RuntimeException covers both NumberFormatException and a
            // NullPointerException from null text. " 3.5 " gives 3.5 and true, while "abc" gives
            // false and leaves out unchanged.
            out[0] = Double.parseDouble(text.trim());
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    public static void reportInvalidArgument(String function, String value) throws FileSystemException {
        // Never returns normally: every call throws.
        throw new FileSystemException(function, "The value '" + value + "' is not a valid number.");
    }

    public static double toRadians(double degrees) {
        return Math.toRadians(degrees);
    }
}
