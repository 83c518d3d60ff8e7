/*
 * Extends IDataStatement with engine state: the parameter collection, per-table mappings and
 * cached rows, a pass-through switch and a replaceable ParamSource. Getters and setters come in
 * pairs, so one step can store a mapping or source and a later step can read it back.
 */
package GarviTia;

import cdata.sql.IDataStatement;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SqlTable;

/** A statement the engine runs, with the parameters it is given and those a ParamSource binds. */
public interface ExecStatement extends IDataStatement {
  QueryParameterCollection getQueryParameters();

  /** Whether the engine evaluates the statement itself without asking what the source can run. */
  boolean isDecompositionForced();

  /** A table's rows the statement already holds; null when it holds none. */
  CachedResultSet getTableResult(String tableName);

  void setTableMapping(SqlTable table, Object mapping);

  Object getTableMapping(SqlTable table);

  void setQueryPassThrough(boolean passThrough);

  ParamSource getParamSource();

  void setParamSource(ParamSource params);
}
