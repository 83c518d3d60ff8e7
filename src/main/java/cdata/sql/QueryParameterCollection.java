/*
 * ArrayList of parameters with a name lookup that ignores case and a leading '@', and that also
 * maps the parser's p-numbered names to bare numbers.
 */
package cdata.sql;

import java.util.ArrayList;

/**
 * The parameters of one execution, in binding order.
 */
public class QueryParameterCollection extends ArrayList<QueryParameter> {
    /**
     * One instance shared by every user of this field.
     */
    public static final QueryParameterCollection Empty = new QueryParameterCollection();

    public QueryParameterCollection() {
    }

    public QueryParameterCollection(int capacity) {
        super(capacity);
    }

    /**
     * The first parameter of that name, ignoring case and a leading '@'; null if none. The i-th ?
     * marker, which the parser names @p&lt;i&gt;, is also found as @&lt;i&gt; (the name ResultSetUpdater
     * and the Oracle destination give it).
     */
    public QueryParameter get(String name) {
        // A null name leaves wanted null, so no element matches and the fallback returns null;
        // null elements in the list are skipped.
        String wanted = strip(name);
        for (QueryParameter p : this) {
            if (p != null && wanted != null && wanted.equalsIgnoreCase(strip(p.getName()))) {
                return p;
            }
        }
        // Fallback for positional names: '@p3' strips to 'p3', finds no match, then searches for
        // '3', which also matches '@3'. The retry name '3' fails the pattern, so at most one retry
        // happens.
        return wanted != null && wanted.matches("[pP][0-9]+") ? get(wanted.substring(1)) : null;
    }

    private static String strip(String name) {
        // Removes a single leading '@' only; '@@x' becomes '@x'.
        return name != null && name.startsWith("@") ? name.substring(1) : name;
    }
}
