/*
 * Produces a result column alias that fits a length limit and, when asked, differs from the names
 * already recorded for the same table.
 */
package GarviTia;

import cdata.sql.SqlTable;

import java.util.Hashtable;

/**
 * Chooses result column aliases. The names already taken are keys of the form
 * "<table full name>[<normalized alias>]", so the check ignores case.
 */
final class AliasResolver {
    private AliasResolver() {
    }

    /**
     * The alias cut to limit characters (0 for no limit). With unique, an alias already taken
     * gets the first free number appended, cut further so that the whole stays within the
     * limit: Name, Name1, Name2 ...
     */
    public static String makeUnique(Hashtable names, SqlTable table, String alias, int limit, boolean unique) {
        String name = cut(alias, limit);
        // Example: alias "Customer", limit 8, with "Customer" already taken. With n=1 the alias is
        // cut to "Custome", giving "Custome1"; if that is taken too, n=2 tries "Custome2".
        for (int n = 1; unique && names.containsKey(table.getFullName() + "[" + StringUtils2.normalize(name) + "]"); n++) {
            String suffix = Integer.toString(n);
            name = cut(alias, limit > 0 ? Math.max(0, limit - suffix.length()) : 0) + suffix;
        }
        return name;
    }

    private static String cut(String alias, int limit) {
        // A limit of zero or less leaves the alias whole.
        return limit > 0 && alias.length() > limit ? alias.substring(0, limit) : alias;
    }
}
