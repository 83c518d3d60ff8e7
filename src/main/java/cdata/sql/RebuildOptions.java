/*
 * Carries the three printing settings that SqlBuilder reads: quote, through quoteIdentifier, wraps
 * each name in the identifier pattern, and parameter picks the prefix. Instances never change
 * after construction, so the shared SQLite instance can be handed to any builder.
 */
package cdata.sql;

/**
 * How SqlBuilder prints: the identifier pattern (%s stands for the name, e.g. "[%s]"), the
 * parameter prefix (? or @), whether the database stores unquoted names in upper case; the other
 * four switches callers pass are not read.
 */
public class RebuildOptions {
    /** Options for the SQLite cache database. */
    public static final RebuildOptions SQLite = new RebuildOptions("\"%s\"", "@", true, false, true, false, false);

    private final String identifierPattern;
    private final String parameterPrefix;
    private final boolean storesUpperCaseIdentifiers;

    public RebuildOptions(String identifierPattern, String parameterPrefix, boolean flag0, boolean storesUpperCaseIdentifiers,
            boolean flag2, boolean flag3, boolean flag4) {
        this.identifierPattern = identifierPattern;
        this.parameterPrefix = parameterPrefix;
        this.storesUpperCaseIdentifiers = storesUpperCaseIdentifiers;
    }

    public String getIdentifierPattern() {
        return identifierPattern;
    }

    public String getParameterPrefix() {
        return parameterPrefix;
    }

    public boolean getStoresUpperCaseIdentifiers() {
        return storesUpperCaseIdentifiers;
    }

    /** The name put into the identifier pattern; null stays null. */
    public String quoteIdentifier(String name) {
        // Every "%s" in the pattern is replaced, so "[%s]" with id gives [id]; the name is
        // inserted as given, with no escaping.
        return name == null ? null : identifierPattern.replace("%s", name);
    }

    /** Each dot-separated part quoted on its own: a.b gives [a].[b]. */
    public String quoteIdentifierWithDot(String name) {
        if (name == null)
            return null;
        StringBuilder sb = new StringBuilder();
        // The -1 limit keeps empty parts, so "a." yields two parts and prints as [a].[] rather
        // than dropping the trailing one.
        for (String part : name.split("\\.", -1)) {
            if (sb.length() > 0)
                sb.append('.');
            sb.append(quoteIdentifier(part));
        }
        return sb.toString();
    }
}
