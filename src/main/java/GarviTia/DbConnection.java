/*
 * Declares what the engine asks of a connection beyond metadata and logging: option flags, data
 * access to either the source or its cache database, the SQL dialect, the log level, the raw
 * settings map and the formula evaluation context.
 */
package GarviTia;

import cdata.sql.DbOptions;
import cdata.sql.Dialect;
import cdata.sql.FormulaEvaluationContext;
import cdata.sql.IDataAccess;
import java.util.Map;

/**
 * A connection that also reaches its cache database.
 */
public interface DbConnection extends MetadataProvider, Logger {
    boolean isOptionEnabled(DbOptions option);

    /**
     * The data access of the source (true) or of the cache database (false).
     */
    IDataAccess openDataAccess(boolean source) throws Exception;

    Dialect getDialect();

    int getLogLevel();

    /** The connection properties (OptionsHelper reads them). */
    Map<String, Object> getConnectionSettings();

    FormulaEvaluationContext getFormulaContext();
}
