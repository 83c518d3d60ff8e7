/*
 * Holds the indexof string formatter, which gives the found position as text.
 */
package GarviTia;

/**
 * The String formatter library.
 */
public class StringFunctions {
    /**
     * indexof(search[, start]): the 0-based position of search in the value from start, -1 when
     * it does not occur.
     */
    public String indexOf(String value, String[] args) throws SqlException {
        if (args == null || args.length < 1) {
            throw new SqlException("indexof", "You must set one parameter.");
        }
        // A missing or non-numeric start means 0: "abcabc" with c and 3 gives 5, and a null value
        // gives -1.
        int start = args.length > 1 ? StringUtils2.toInt(args[1], 0) : 0;
        return String.valueOf(value == null ? -1 : value.indexOf(args[0], start));
    }
}
