/*
 * Tells whether fatalCode comes before code in a fixed ordered list of codes.
 */
package GarviTia;

final class ReservedCodeFilter {
    private static final int[] reservedCodes = new int[]{91, 92, 8, 6, 3, 2, -5
            , 4, 5, -6, 16, 12, 93, 2004, -4, -3, -2, 66647};

    // true if fatalCode comes before code in the list
    public static boolean matchesCode(int code, int fatalCode) {
        // Returns at the first match of either code. So 2004 against fatal 91 gives true, while
        // equal codes or codes not in the list give false.
        for (int n = 0; n < reservedCodes.length; n++) {
            int reservedCode = reservedCodes[n];
            if (reservedCode == code) {
                return false;
            } else if (reservedCode == fatalCode) {
                return true;
            }
        }

        return false;
    }
}
