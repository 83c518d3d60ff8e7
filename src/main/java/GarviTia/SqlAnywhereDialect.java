/*
 * One static RebuildOptions is installed by the constructor, so every instance rebuilds SQL with
 * the same settings.
 */
package GarviTia;

import cdata.sql.Dialect;
import cdata.sql.RebuildOptions;

/**
 * SAP SQL Anywhere: double-quoted names, ? markers.
 */
class SqlAnywhereDialect extends Dialect {
  static final RebuildOptions REBUILD_OPTIONS = new RebuildOptions("\"%s\"", "?", true, false, true, false, false);

  SqlAnywhereDialect() {
    setRebuildOptions(REBUILD_OPTIONS);
  }
}
