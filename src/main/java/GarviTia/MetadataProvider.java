/*
 * Describes the connection as the engine uses it. It combines ProviderConfig and IDataConnection
 * with typed lookups of options and properties, function registration, the parameter-binding
 * options, a logger, and the top layer of the data-access chain. Each lookup method takes a
 * default that the implementation returns when the setting is absent.
 */
package GarviTia;

import cdata.sql.DbOptions;
import cdata.sql.IDataAccess;
import cdata.sql.IDataConnection;
import cdata.sql.IFunction;
import cdata.sql.ILogger;
import cdata.sql.NormalizationOption;

/**
 * The connection as the engine sees it: its properties, options, functions and data-access chain.
 */
public interface MetadataProvider extends ProviderConfig, IDataConnection {
    /**
     * The first layer of the connection's data-access chain.
     */
    IDataAccess getTopDataAccess();

    String getConnectionProperty(String name);

    /**
     * Returns defaultValue when the option is not set; getIntOption and the boolean lookups below
     * work the same way.
     */
    String getStringOption(DbOptions option, String defaultValue);

    int getIntOption(DbOptions option, int defaultValue);

    boolean getBooleanProperty(String name, boolean defaultValue);

    /**
     * This overload looks up a DbOptions entry, while the one above looks up a property by its
     * name.
     */
    boolean getBooleanProperty(DbOptions option, boolean defaultValue);

    void registerFunction(IFunction function);

    /**
     * The options parameters are bound under (SqlUtils2.bindParameters).
     */
    Object getParameterOptions();

    ILogger getLogger();

    /**
     * Gives the same flags as the inherited getNormalizeFlags, under the name the dialect code
     * uses.
     */
    default NormalizationOption getDialectOptions() {
        return getNormalizeFlags();
    }
}
