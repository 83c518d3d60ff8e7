/*
 * Base dialect whose methods subclasses can override. By default it doubles close quotes, adds no
 * table constraint and looks functions up by name in GarviTia.FunctionRegistry. It also holds the
 * rebuild options, which are null until set.
 */
package cdata.sql;

/** The SQL flavour of a data source: identifier encoding, table constraints, rebuild options. */
public class Dialect {
    private RebuildOptions rebuildOptions;

    /** Escapes an identifier for quoting: each close quote is doubled. No quotes are added. */
    public String encodeIdentifier(String identifier, String openQuote, String closeQuote) {
        // With no close quote there is nothing to double, so the identifier comes back unchanged.
        if (identifier == null || closeQuote == null || closeQuote.isEmpty())
            return identifier;
        // Example: identifier a]b with close quote ] becomes a]]b.
        return identifier.replace(closeQuote, closeQuote + closeQuote);
    }

    /** The table constraint clause of CREATE TABLE; none by default. */
    public String buildTableConstraint(SqlCollection<SqlColumnDefinition> columns) throws Exception {
        return "";
    }

    /** The function a call names, as this dialect evaluates it: the engine's own of that name; null for none. */
    public IFunction getFunction(SqlFormulaColumn call) {
        // The lookup key is the call's column name.
        return GarviTia.FunctionRegistry.getBuiltin(call.getColumnName());
    }

    /** The options SqlBuilder prints with, or null for its defaults. */
    public RebuildOptions getRebuildOptions() {
        return rebuildOptions;
    }

    public void setRebuildOptions(RebuildOptions rebuildOptions) {
        this.rebuildOptions = rebuildOptions;
    }
}
