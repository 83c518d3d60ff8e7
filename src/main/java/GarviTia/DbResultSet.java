/*
 * Adapts a JDBC statement and its result sets to the driver's result interfaces, maps zero-based
 * column indexes to JDBC calls, and converts each value to the requested type. Metadata is built
 * lazily on first use and cached until nextResult moves to the following result set. Values are
 * read raw by getObjectInternal, either straight from JDBC or through the connection context, and
 * readValue then shapes them. For types listed in the ignoretypeerrors connection property,
 * conversion failures become null instead of exceptions. Closing releases both the result set and
 * the statement.
 */
package GarviTia;

import cdata.sql.ColumnInfo;
import cdata.sql.ILogger;
import cdata.sql.IMultipleResultSet;
import cdata.sql.INextPageWatcher;
import cdata.sql.IResultSet;
import cdata.sql.MetaInfo;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Column indexes in this class are zero-based and become JDBC's one-based index with column + 1, so
 * column 0 is read as JDBC column 1.
 */
public class DbResultSet implements IMultipleResultSet, IResultSet
{
  /**
   * Null before any result exists or after close; every cursor move then returns false.
   */
  private ResultSet resultSet;
  /**
   * Holds the count given at construction; reset sets it to -1 when the next result set is taken.
   */
  private int rowsAffected;
  /**
   * Starts at -1 and changes only when the underlying cursor move succeeds.
   */
  private int rowIndex;
  private boolean valid;
  private ColumnInfo[] metadata;
  private ConnectionContext sessionContext;
  /**
   * Comes from a TypedConnection when one is available, otherwise the default; it only formats
   * CHAR and VARCHAR values, and every other conversion uses TypeConverter.DEFAULT.
   */
  private TypeConverter typeConverter;
  /**
   * Null means no type errors are ignored, an empty array means all are, and otherwise it lists
   * the JDBC type codes whose conversion errors are ignored; it is only set when a connection
   * context exists.
   */
  private int[] ignoredTypes;
  private SqlStatement sqlStatement;
  private Statement jdbcStatement;
  
  public DbResultSet(final Statement statement, final ResultSet set, final int rowsAffected, final ConnectionContext connectionContext) throws Exception {
    this(statement, set, null, rowsAffected, connectionContext);
  }
  
  public DbResultSet(final Statement jdbcStatement, final ResultSet resultSet, final SqlStatement sqlStatement, final int rowsAffected, final ConnectionContext sessionContext) throws Exception {
    this.resultSet = null;
    this.rowsAffected = -1;
    this.rowIndex = -1;
    this.valid = true;
    this.metadata = null;
    this.resultSet = resultSet;
    this.rowsAffected = rowsAffected;
    this.rowIndex = -1;
    this.sessionContext = sessionContext;
    this.ignoredTypes = null;
    this.sqlStatement = sqlStatement;
    this.metadata = null;
    this.jdbcStatement = jdbcStatement;
    if (this.sessionContext != null) {
      if (this.sessionContext.connection instanceof TypedConnection) {
        this.typeConverter = ((TypedConnection)this.sessionContext.connection).getTypeConverter();
      }
      else {
        this.typeConverter = TypeConverter.DEFAULT;
      }
      // The property is a comma-separated list of type names, so two names give a two-element
      // array of type codes.
      final String connectionProperty = this.sessionContext.connection.getConnectionProperty("ignoretypeerrors");
      if (!StringUtils2.isNullOrEmpty(connectionProperty)) {
        final String[] names = StringUtils2.split(connectionProperty, ',');
        this.ignoredTypes = new int[names.length];
        for (int i = 0; i < names.length; ++i) {
          final String s = names[i];
          // "*" ignores conversion errors for every type
          if (s.equals("*")) {
            // Replacing the array discards the codes already read, so "*" anywhere in the list
            // ignores every type.
            this.ignoredTypes = new int[0];
            break;
          }
          this.ignoredTypes[i] = JdbcTypeNames.getTypeCode(s);
        }
      }
    }
    else {
      this.typeConverter = TypeConverter.DEFAULT;
    }
  }
  
  public void setValid(final boolean valid) {
    this.valid = valid;
  }
  
  @Override
  public boolean previous() throws Exception {
    try {
      final boolean b = this.resultSet != null && this.resultSet.previous();
      if (b) {
        --this.rowIndex;
      }
      return b;
    }
    catch (Exception ex) {
      throw new SqlException("RealDbQueryResultSet", DecodeException.describe(ex));
    }
  }
  
  @Override
  public boolean next() throws Exception {
    try {
      final boolean b = this.resultSet != null && this.resultSet.next();
      if (b) {
        ++this.rowIndex;
      }
      return b;
    }
    catch (Exception ex) {
      throw new SqlException("RealDbQueryResultSet", DecodeException.describe(ex), ex);
    }
  }
  
  @Override
  public boolean absolute(final int row) throws Exception {
    try {
      final boolean b = this.resultSet != null && this.resultSet.absolute(row);
      if (b) {
        // rowIndex takes the row number exactly as it was passed to JDBC.
        this.rowIndex = row;
      }
      return b;
    }
    catch (Exception ex) {
      throw new SqlException("RealDbQueryResultSet", DecodeException.describe(ex), ex);
    }
  }
  
  @Override
  public void close() throws Exception {
    // The result set reference is cleared even if its close throws, in which case the exception
    // leaves before the statement is closed; errors from closing the statement are ignored.
    try {
      if (this.resultSet != null) {
        this.resultSet.close();
      }
    }
    finally {
      this.resultSet = null;
    }
    try {
      if (this.jdbcStatement != null) {
        this.jdbcStatement.close();
      }
    }
    catch (Exception ex2) {}
    this.jdbcStatement = null;
  }
  
  @Override
  public ColumnInfo[] getMetadata() throws Exception {
    // Built once per result set: an absent result set yields an empty array, a context builds the
    // metadata itself, and otherwise buildMetadata reads the JDBC metadata. Every element must be
    // a MetaInfo because of the array cast.
    if (this.metadata == null) {
      List list;
      if (this.resultSet == null) {
        list = new ArrayList();
      }
      else if (this.sessionContext == null) {
        list = buildMetadata(this.resultSet, this.sqlStatement);
      }
      else {
        list = this.sessionContext.buildMetadata(this.resultSet, this.sqlStatement);
      }
      this.metadata = (MetaInfo[])list.toArray(new MetaInfo[list.size()]);
    }
    return this.metadata;
  }
  
  @Override
  public Object getValue(final int column) throws Exception {
    return this.readValue(column);
  }
  
  @Override
  public Object getValue(final int column, final int dataType) throws Exception {
    // This type code reads the column through getObject as a LocalDateTime, bypassing readValue
    // and its conversions.
    if (dataType == 132183) {
      return this.resultSet.getObject(column + 1, LocalDateTime.class);
    }
    return this.readValue(column, dataType);
  }
  
  @Override
  public int getColumnCount() {
    // Metadata errors are swallowed, so a failure reports zero columns.
    int length = 0;
    try {
      length = this.getMetadata().length;
    }
    catch (Exception ex) {}
    return length;
  }
  
  @Override
  public int getRowsAffected() throws Exception {
    return this.rowsAffected;
  }
  
  @Override
  public void addNextPageWatcher(final INextPageWatcher nextPageWatcher) {
  }
  
  private Object readValue(final int column) throws Exception {
    // -99 makes readValue return the raw value without conversion, with scale 0.
    return this.readValue(column, -99, 0);
  }
  
  private Object readValue(final int column, final int dataType) throws Exception {
    int scale = 0;
    final ColumnInfo[] metadata = this.getMetadata();
    // Out-of-range columns and all other types keep scale 0; for example, DECIMAL on a column
    // whose metadata scale is 2 passes 2 on to the conversion.
    if (column > -1 && metadata != null && column < metadata.length) {
      // numeric and decimal types carry a scale
      switch (dataType) {
        case Types.NUMERIC:
        case Types.DECIMAL:
        case Types.FLOAT:
        case Types.DOUBLE: {
          scale = metadata[column].getScale();
          break;
        }
      }
    }
    return this.readValue(column, dataType, scale);
  }
  
  private Object readValue(int column, final int dataType, final int scale) throws Exception {
    // The read and the Time mapping happen outside the try, so read errors always propagate, even
    // for ignored types; only conversion errors below can be turned into null.
    Object o = this.getObjectInternal(column, dataType);
    if (o instanceof Time) {
      final Time time = (Time)o;
      // Time values become a TimeValue with a zero fractional part, which a TIME request then
      // returns unchanged.
      o = TimeValue.create(time.getHours(), time.getMinutes(), time.getSeconds(), 0);
    }
    try {
      // Checks run in order and the first match wins. Text types are formatted by the connection's
      // converter. Binary values, the raw marker, already-typed temporal values, UUIDs, BigDecimal
      // for DECIMAL, and LOB or stream values pass through. Anything else is formatted to text and
      // converted to dataType.
      if (dataType == Types.VARCHAR || dataType == Types.CHAR) {
        return this.typeConverter.format(o);
      }
      if (dataType == Types.BINARY || dataType == Types.VARBINARY || dataType == Types.LONGVARBINARY) {
        return o;
      }
      if (dataType == -99) {
        return o;
      }
      if ((dataType == Types.TIME || dataType == Types.DATE || dataType == Types.TIMESTAMP) && (o instanceof RsbDateTime || o instanceof Date || o instanceof Timestamp || o instanceof DateValue)) {
        return o;
      }
      if (dataType == Types.TIME && o instanceof TimeValue) {
        return o;
      }
      if (dataType == JdbcTypeNames.UUID) {
        final ColumnInfo[] metadata = this.getMetadata();
        // UUID conversion applies only to a column inside the metadata; an index past the end
        // returns the value unconverted.
        if (metadata != null && column < metadata.length) {
          return this.toUuid(o);
        }
        return o;
      }
      else if (dataType == Types.DECIMAL && o instanceof BigDecimal) {
        return o;
      }
      else if (o instanceof Clob || o instanceof InputStream || o instanceof Blob || o instanceof Reader || o instanceof NClob) {
        return o;
      }
      else {
        // Other values take a text round trip through the default converter; for example, an
        // Integer read for a DOUBLE column with scale 2 is formatted and then converted with that
        // scale.
        return TypeConverter.DEFAULT.convert(TypeConverter.DEFAULT.format(o), dataType, scale);
      }
    }
    catch (Exception ex) {
      // The context is non-null whenever this test can be true, since ignoredTypes is only set
      // with a context; the error is logged if a logger exists, and null is returned.
      if (this.isIgnoredTypeError(dataType)) {
        if (this.sessionContext.connection != null) {
          final ILogger logger = this.sessionContext.connection.getLogger();
          if (logger != null) {
            logger.log(0, Messages2.IGNORED_TYPE_ERROR, DecodeException.describe(ex));
          }
        }
        return null;
      }
      throw ex;
    }
  }
  
  private Object getObjectInternal(int column, final int dataType) throws Exception {
    try {
      Object o;
      if (this.sessionContext == null) {
        // Without a context, the JDBC getter is chosen by type, so LOBs, streams and date-time
        // values come back as JDBC objects; column + 1 gives the one-based JDBC index.
        if (dataType == Types.LONGVARBINARY) {
          o = this.resultSet.getBinaryStream(column + 1);
        }
        else if (dataType == Types.LONGVARCHAR || dataType == Types.CLOB) {
          o = this.resultSet.getClob(column + 1);
        }
        else if (dataType == Types.LONGNVARCHAR || dataType == Types.NCLOB) {
          o = this.resultSet.getNClob(column + 1);
        }
        else if (dataType == Types.DATE) {
          o = this.resultSet.getDate(column + 1);
        }
        else if (dataType == Types.TIME) {
          o = this.resultSet.getTime(column + 1);
        }
        else if (dataType == Types.TIMESTAMP) {
          o = this.resultSet.getTimestamp(column + 1);
        }
        else {
          o = this.resultSet.getObject(column + 1);
        }
      }
      else {
        o = this.sessionContext.getValue(this.resultSet, column, dataType);
      }
      // boolean values may arrive as marker strings
      final String s = (o instanceof String) ? ((String)o) : null;
      // Only these two exact strings are mapped; any other string is returned as read.
      if (s != null && s.equals("__0_false__")) {
        return false;
      }
      if (s != null && s.equals("__1_true__")) {
        return true;
      }
      return o;
    }
    catch (Exception ex) {
      if (this.sessionContext != null) {
        this.sessionContext.log(1, "RealDbQueryResultSet.getObjectInternal is failed.. Error: {0}, Trace: {1}", new Object[] { DecodeException.describe(ex), StringUtils2.getStackTrace(ex) });
      }
      // The message reports the zero-based index this class uses, not the JDBC index.
      throw new SqlException("RealDbQueryResultSet", DecodeException.describe(ex) + " ColumnIndex: " + column + ".", ex);
    }
  }
  
  private boolean isIgnoredTypeError(final int dataType) {
    if (this.ignoredTypes == null) {
      return false;
    }
    if (this.ignoredTypes.length == 0) {
      return true;
    }
    for (final int ignored : this.ignoredTypes) {
      if (ignored == dataType) {
        return true;
      }
    }
    return false;
  }
  
  private static List<MetaInfo> buildMetadata(final ResultSet set, final SqlStatement sqlStatement) throws Exception {
    final ResultSetMetaData originalMetaData = set.getMetaData();
    final int columnCount = set.getMetaData().getColumnCount();
    final List<MetaInfo> list = new ArrayList<MetaInfo>();
    for (int i = 0; i < columnCount; ++i) {
      final int n = i + 1;
      String catalogName = null;
      // Catalog lookup failures, errors included, are ignored and leave the name null; the other
      // metadata calls let their exceptions propagate.
      try {
        catalogName = originalMetaData.getCatalogName(n);
      }
      catch (Throwable t) {}
      final String schemaName = originalMetaData.getSchemaName(n);
      String tableName = null;
      // The parsed statement's table is used only when its column count equals the result's, since
      // statement column i is then taken to be result column i.
      if (sqlStatement != null && sqlStatement.getColumns() != null && sqlStatement.getColumns().size() == columnCount) {
        final SqlTable table = ConnectionContext.getColumnTable(sqlStatement, i);
        if (table != null) {
          tableName = table.getName();
        }
      }
      if (tableName == null) {
        // A missing driver table name becomes an empty string.
        tableName = ((originalMetaData.getTableName(n) == null) ? "" : originalMetaData.getTableName(n));
      }
      final String columnLabel = originalMetaData.getColumnLabel(n);
      final int columnType = originalMetaData.getColumnType(n);
      final String columnTypeName = originalMetaData.getColumnTypeName(n);
      final List<String> extraInfo = new ArrayList<String>();
      // The driver's type name is stored as a key and value pair in extraInfo.
      extraInfo.add("SystemDataType");
      extraInfo.add(columnTypeName);
      // The stored index is zero-based. Nullable is true for any isNullable result other than
      // columnNoNulls, so unknown nullability counts as nullable.
      list.add(new MetaInfo(n - 1, catalogName, schemaName, tableName, tableName, columnLabel, columnLabel, columnType, 0, originalMetaData.getColumnDisplaySize(n), originalMetaData.getPrecision(n), originalMetaData.getScale(n), false, false, false, originalMetaData.isNullable(n) != 0, originalMetaData.isReadOnly(n), false, originalMetaData.isAutoIncrement(n), null, null, extraInfo));
    }
    return list;
  }
  
  @Override
  public boolean nextResult() throws Exception {
    if (this.resultSet == null) {
      return false;
    }
    // Under JDBC, getMoreResults closes the current result set by default; on a new result, reset
    // clears the cached metadata and counters so getMetadata rebuilds for the new columns.
    final boolean moreResults = this.jdbcStatement.getMoreResults();
    if (moreResults) {
      this.reset();
      this.resultSet = this.jdbcStatement.getResultSet();
    }
    return moreResults;
  }
  
  @Override
  public boolean isSPResult() {
    return false;
  }
  
  /**
   * Returns null for null input, for unsupported types, and for byte arrays of any other length. A
   * malformed string makes UUID.fromString throw, and readValue turns that into null if the type
   * is ignored.
   */
  private UUID toUuid(final Object o) {
    if (o == null) {
      return null;
    }
    // 16 bytes are read big-endian into the most and least significant halves
    if (o instanceof byte[] && ((byte[])o).length == 16) {
      final byte[] array = (byte[])o;
      // Each shifted byte is masked to drop sign extension; for example, byte 0xFF at index 7
      // gives 0xFF in the low bits rather than all ones.
      final long mostSignificant = (long)array[0] << 56 & 0xFF00000000000000L | (long)array[1] << 48 & 0xFF000000000000L | (long)array[2] << 40 & 0xFF0000000000L | (long)array[3] << 32 & 0xFF00000000L | (long)array[4] << 24 & 0xFF000000L | (long)array[5] << 16 & 0xFF0000L | (long)array[6] << 8 & 0xFF00L | ((long)array[7] & 0xFFL);
      final long leastSignificant = (long)array[8] << 56 & 0xFF00000000000000L | (long)array[9] << 48 & 0xFF000000000000L | (long)array[10] << 40 & 0xFF0000000000L | (long)array[11] << 32 & 0xFF00000000L | (long)array[12] << 24 & 0xFF000000L | (long)array[13] << 16 & 0xFF0000L | (long)array[14] << 8 & 0xFF00L | ((long)array[15] & 0xFFL);
      return new UUID(mostSignificant, leastSignificant);
    }
    if (o instanceof String) {
      return UUID.fromString((String)o);
    }
    if (o instanceof UUID) {
      return (UUID)o;
    }
    return null;
  }
  
  private void reset() {
    this.metadata = null;
    this.resultSet = null;
    this.rowIndex = -1;
    this.rowsAffected = -1;
  }
}
