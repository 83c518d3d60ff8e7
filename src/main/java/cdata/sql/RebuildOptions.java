package cdata.sql;

/**
 * How SqlBuilder prints: the identifier pattern (%s stands for the name, e.g. "[%s]"), the
 * parameter prefix (? or @) and five switches that SqlBuilder reads by position.
 */
public class RebuildOptions {
    /** Options for the SQLite cache database. */
    public static final RebuildOptions SQLite = new RebuildOptions("\"%s\"", "@", true, false, true, false, false);

    private final String identifierPattern;
    private final String parameterPrefix;
    private final boolean[] flags;

    public RebuildOptions(String identifierPattern, String parameterPrefix, boolean flag0, boolean flag1,
            boolean flag2, boolean flag3, boolean flag4) {
        this.identifierPattern = identifierPattern;
        this.parameterPrefix = parameterPrefix;
        this.flags = new boolean[] { flag0, flag1, flag2, flag3, flag4 };
    }

    public String getIdentifierPattern() {
        return identifierPattern;
    }

    public String getParameterPrefix() {
        return parameterPrefix;
    }

    /** The switch at index 0 to 4, as given to the constructor. */
    public boolean getFlag(int index) {
        return flags[index];
    }

    /** The name put into the identifier pattern; null stays null. */
    public String quoteIdentifier(String name) {
        return name == null ? null : identifierPattern.replace("%s", name);
    }

    /** Each dot-separated part quoted on its own: a.b gives [a].[b]. */
    public String quoteIdentifierWithDot(String name) {
        if (name == null)
            return null;
        StringBuilder sb = new StringBuilder();
        for (String part : name.split("\\.", -1)) {
            if (sb.length() > 0)
                sb.append('.');
            sb.append(quoteIdentifier(part));
        }
        return sb.toString();
    }
}
