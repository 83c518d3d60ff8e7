/*
 * Read-only view of a provider's options and services. Options are read by DbOptions key or by
 * plain name, each with a default the caller supplies, and column metadata and query evaluation
 * are reached through it.
 */
package GarviTia;

import cdata.sql.ColumnInfo;
import cdata.sql.DbOptions;
import cdata.sql.IDataConnection;
import cdata.sql.IQueryEvaluation;
import cdata.sql.NormalizationOption;

/**
 * The settings and services of a provider, as the engine reads them.
 */
public interface ProviderConfig {
    /**
     * The service of that type the provider offers, or null.
     */
    Object getService(Class<?> type);

    String getString(DbOptions option, String defaultValue);

    boolean getBoolean(DbOptions option, boolean defaultValue);

    boolean getBoolean(String name, boolean defaultValue);

    String[] getStringArray(DbOptions option, String[] defaultValue);

    IQueryEvaluation getQueryEvaluation();

    /**
     * Column metadata of one table, found by catalog, schema and name; failures surface as
     * Exception.
     */
    ColumnInfo[] getColumns(String catalog, String schema, String table) throws Exception;

    /** The connection the provider's functions and table functions run on. */
    IDataConnection getConnection();

    /** How the names of tables are written for the source: a TableNameRewriter mode (NameNormalizer). */
    int getNamingOptions();

    /** The normalizations the statements pushed to the source go through. */
    NormalizationOption getNormalizeFlags();
}
