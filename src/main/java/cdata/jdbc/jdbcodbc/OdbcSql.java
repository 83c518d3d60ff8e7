package cdata.jdbc.jdbcodbc;

import GarviTia.DriverLogger;
import GarviTia.NativeLibraryLoader;
import GarviTia.wCallCallback;
import com.sun.jna.Memory;
import com.sun.jna.Pointer;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The ODBC API over the driver manager (unixODBC's libodbc), bound by JNA direct mapping. Handles
 * are longs in Java and pointers at the native boundary. Text goes both ways as UTF-16LE in native
 * memory through the W entry points (SQLWCHAR is 2 bytes, unlike wchar_t); SQLLEN is 64-bit.
 * Every wrapper returns the ODBC return code, to be passed to a wCallCallback's checkError.
 */
public class OdbcSql {
  static {
    NativeLibraryLoader.load();
  }

  public static final short SQL_SUCCESS = 0;
  public static final short SQL_SUCCESS_WITH_INFO = 1;
  public static final short SQL_STILL_EXECUTING = 2;
  public static final short SQL_NEED_DATA = 99;
  public static final short SQL_NO_DATA = 100;
  public static final short SQL_ERROR = -1;
  public static final short SQL_INVALID_HANDLE = -2;

  public static final int SQL_HANDLE_ENV = 1;
  public static final int SQL_HANDLE_DBC = 2;
  public static final int SQL_HANDLE_STMT = 3;

  public static final int SQL_NTS = -3;
  public static final int SQL_NULL_DATA = -1;
  public static final int SQL_NO_TOTAL = -4;

  public static final int SQL_ATTR_APP_UNICODE_TYPE = 1064;
  public static final long SQL_DD_CP_UTF16 = 1;
  public static final int SQL_ATTR_ODBC_VERSION = 200;
  public static final long SQL_OV_ODBC3 = 3;
  public static final int SQL_ATTR_ACCESS_MODE = 101;
  public static final int SQL_ATTR_AUTOCOMMIT = 102;
  public static final int SQL_ATTR_LOGIN_TIMEOUT = 103;
  public static final int SQL_ATTR_TXN_ISOLATION = 108;
  public static final int SQL_ATTR_CURRENT_CATALOG = 109;
  public static final int SQL_ATTR_CONNECTION_DEAD = 1209;
  public static final int SQL_ATTR_QUERY_TIMEOUT = 0;
  public static final int SQL_ATTR_MAX_ROWS = 1;

  public static final int SQL_COMMIT = 0;
  public static final int SQL_ROLLBACK = 1;
  public static final int SQL_CLOSE = 0;
  public static final int SQL_DROP = 1;
  public static final int SQL_UNBIND = 2;
  public static final int SQL_RESET_PARAMS = 3;
  public static final int SQL_PARAM_INPUT = 1;
  public static final int SQL_PARAM_INPUT_OUTPUT = 2;
  public static final int SQL_PARAM_OUTPUT = 4;
  public static final int SQL_INDEX_UNIQUE = 0;
  public static final int SQL_INDEX_ALL = 1;
  public static final int SQL_ALL_TYPES = 0;

  public static final int SQL_DRIVER_NAME = 6;
  public static final int SQL_DATABASE_NAME = 16;
  public static final int SQL_DBMS_NAME = 17;
  public static final int SQL_DBMS_VER = 18;
  public static final int SQL_IDENTIFIER_QUOTE_CHAR = 29;
  public static final int SQL_USER_NAME = 47;

  public static final int SQL_DESC_DISPLAY_SIZE = 6;
  public static final int SQL_DESC_UNSIGNED = 8;
  public static final int SQL_DESC_UPDATABLE = 10;
  public static final int SQL_DESC_AUTO_UNIQUE_VALUE = 11;
  public static final int SQL_DESC_CASE_SENSITIVE = 12;
  public static final int SQL_DESC_TYPE_NAME = 14;
  public static final int SQL_DESC_TABLE_NAME = 15;
  public static final int SQL_DESC_SCHEMA_NAME = 16;
  public static final int SQL_DESC_CATALOG_NAME = 17;
  public static final int SQL_DESC_LABEL = 18;
  public static final int SQL_DESC_PRECISION = 1005;
  public static final int SQL_DESC_SCALE = 1006;
  public static final int SQL_DESC_NULLABLE = 1008;

  public static final int SQL_C_CHAR = 1;
  public static final int SQL_C_WCHAR = -8;
  public static final int SQL_C_BINARY = -2;
  public static final int SQL_C_BIT = -7;
  public static final int SQL_C_STINYINT = -26;
  public static final int SQL_C_SSHORT = -15;
  public static final int SQL_C_SLONG = -16;
  public static final int SQL_C_SBIGINT = -25;
  public static final int SQL_C_FLOAT = 7;
  public static final int SQL_C_DOUBLE = 8;
  public static final int SQL_C_TYPE_DATE = 91;
  public static final int SQL_C_TYPE_TIME = 92;
  public static final int SQL_C_TYPE_TIMESTAMP = 93;

  private static final short SQL_DRIVER_NOPROMPT = 0;
  private static final int CONNECT_TEXT = 8192;

  /** Room for the text or binary value the source writes to an output parameter, in bytes. */
  private static final int OUT_SIZE = 8192;

  /**
   * Parameter buffers (C type, value, length/indicator) stay referenced here by statement and
   * number until the statement's parameters are reset or it is dropped.
   */
  private static final Map<Long, Map<Integer, Object[]>> bound = new ConcurrentHashMap<>();

  private static native short SQLAllocHandle(short type, Pointer input, PointerRef output);
  private static native short SQLFreeHandle(short type, Pointer handle);
  private static native short SQLFreeStmt(Pointer stmt, short option);
  private static native short SQLSetEnvAttr(Pointer env, int attr, Pointer value, int length);
  private static native short SQLSetConnectAttrW(Pointer dbc, int attr, Pointer value, int length);
  private static native short SQLGetConnectAttrW(Pointer dbc, int attr, Pointer value, int size, Pointer length);
  private static native short SQLSetStmtAttrW(Pointer stmt, int attr, Pointer value, int length);
  private static native short SQLDriverConnectW(Pointer dbc, Pointer window, Pointer in, short inLength,
      Pointer out, short size, Pointer outLength, short completion);
  private static native short SQLDriverConnect(Pointer dbc, Pointer window, Pointer in, short inLength,
      Pointer out, short size, Pointer outLength, short completion);
  private static native short SQLBrowseConnectW(Pointer dbc, Pointer in, short inLength, Pointer out, short size,
      Pointer outLength);
  private static native short SQLBrowseConnect(Pointer dbc, Pointer in, short inLength, Pointer out, short size,
      Pointer outLength);
  private static native short SQLDisconnect(Pointer dbc);
  private static native short SQLEndTran(short type, Pointer handle, short completion);
  private static native short SQLGetInfoW(Pointer dbc, short type, Pointer value, short size, Pointer length);
  private static native short SQLGetDiagRecW(short type, Pointer handle, short record, Pointer state, Pointer nativeError,
      Pointer message, short size, Pointer length);
  private static native short SQLExecDirectW(Pointer stmt, Pointer text, int length);
  private static native short SQLPrepareW(Pointer stmt, Pointer text, int length);
  private static native short SQLExecute(Pointer stmt);
  private static native short SQLNumResultCols(Pointer stmt, Pointer count);
  private static native short SQLDescribeColW(Pointer stmt, short column, Pointer name, short size, Pointer nameLength,
      Pointer type, Pointer columnSize, Pointer digits, Pointer nullable);
  private static native short SQLColAttributeW(Pointer stmt, short column, short field, Pointer text, short size,
      Pointer length, Pointer number);
  private static native short SQLFetch(Pointer stmt);
  private static native short SQLGetData(Pointer stmt, short column, short cType, Pointer value, long size,
      Pointer indicator);
  private static native short SQLRowCount(Pointer stmt, Pointer count);
  private static native short SQLMoreResults(Pointer stmt);
  private static native short SQLCancel(Pointer stmt);
  private static native short SQLBindParameter(Pointer stmt, short number, short ioType, short cType, short sqlType,
      long columnSize, short digits, Pointer value, long size, Pointer indicator);
  private static native short SQLNumParams(Pointer stmt, Pointer count);
  private static native short SQLDescribeParam(Pointer stmt, short number, Pointer type, Pointer size, Pointer digits,
      Pointer nullable);
  private static native short SQLTablesW(Pointer stmt, Pointer c, short cl, Pointer s, short sl, Pointer t, short tl,
      Pointer y, short yl);
  private static native short SQLColumnsW(Pointer stmt, Pointer c, short cl, Pointer s, short sl, Pointer t, short tl,
      Pointer n, short nl);
  private static native short SQLPrimaryKeysW(Pointer stmt, Pointer c, short cl, Pointer s, short sl, Pointer t,
      short tl);
  private static native short SQLForeignKeysW(Pointer stmt, Pointer pc, short pcl, Pointer ps, short psl, Pointer pt,
      short ptl, Pointer fc, short fcl, Pointer fs, short fsl, Pointer ft, short ftl);
  private static native short SQLStatisticsW(Pointer stmt, Pointer c, short cl, Pointer s, short sl, Pointer t,
      short tl, short unique, short reserved);
  private static native short SQLProceduresW(Pointer stmt, Pointer c, short cl, Pointer s, short sl, Pointer p,
      short pl);
  private static native short SQLProcedureColumnsW(Pointer stmt, Pointer c, short cl, Pointer s, short sl, Pointer p,
      short pl, Pointer n, short nl);
  private static native short SQLGetTypeInfoW(Pointer stmt, short type);

  public static short SQLAllocEnv(PointerRef env) {
    return SQLAllocHandle((short) SQL_HANDLE_ENV, null, env);
  }

  public static short SQLAllocConnect(long env, PointerRef dbc) {
    return SQLAllocHandle((short) SQL_HANDLE_DBC, p(env), dbc);
  }

  public static short SQLAllocStmt(long dbc, PointerRef stmt) {
    return SQLAllocHandle((short) SQL_HANDLE_STMT, p(dbc), stmt);
  }

  public static short SQLFreeEnv(long env) {
    return SQLFreeHandle((short) SQL_HANDLE_ENV, p(env));
  }

  public static short SQLFreeConnect(long dbc) {
    return SQLFreeHandle((short) SQL_HANDLE_DBC, p(dbc));
  }

  /** SQL_CLOSE, SQL_UNBIND, SQL_RESET_PARAMS, or SQL_DROP to free the handle. */
  public static short SQLFreeStmt(long stmt, int option) {
    if (option == SQL_DROP || option == SQL_RESET_PARAMS)
      bound.remove(stmt);
    if (option == SQL_DROP)
      return SQLFreeHandle((short) SQL_HANDLE_STMT, p(stmt));
    return SQLFreeStmt(p(stmt), (short) option);
  }

  public static short SQLSetEnvAttr(long env, int attr, long value, int length) {
    return SQLSetEnvAttr(p(env), attr, p(value), length);
  }

  public static short SQLSetConnectAttr(long dbc, int attr, long value) {
    return SQLSetConnectAttrW(p(dbc), attr, p(value), 0);
  }

  public static short SQLSetConnectAttr(long dbc, int attr, String value) {
    return SQLSetConnectAttrW(p(dbc), attr, wide(value), SQL_NTS);
  }

  /** Integer attributes only. */
  public static short SQLGetConnectAttr(long dbc, int attr, long[] value) {
    Memory m = zeroed(8);
    short rc = SQLGetConnectAttrW(p(dbc), attr, m, 8, null);
    value[0] = m.getLong(0);
    return rc;
  }

  public static short SQLSetStmtAttr(long stmt, int attr, long value) {
    return SQLSetStmtAttrW(p(stmt), attr, p(value), 0);
  }

  /** Connects without prompting; out (may be null) receives the completed connection string. */
  public static short SQLDriverConnect(long dbc, String in, StringRef out, Charset charset) {
    return connect(false, dbc, in, out, charset);
  }

  /** A null charset uses the UTF-16 entry point, any other the narrow one with that encoding. */
  public static short SQLBrowseConnect(long dbc, String in, StringRef out, Charset charset) {
    return connect(true, dbc, in, out, charset);
  }

  private static short connect(boolean browse, long dbc, String in, StringRef out, Charset charset) {
    Memory text = charset == null ? wide(in) : narrow(in, charset);
    Memory result = zeroed(CONNECT_TEXT * 2L + 2);
    short size = (short) CONNECT_TEXT;
    Memory length = zeroed(8);
    short rc;
    if (charset == null)
      rc = browse ? SQLBrowseConnectW(p(dbc), text, (short) SQL_NTS, result, size, length)
          : SQLDriverConnectW(p(dbc), null, text, (short) SQL_NTS, result, size, length, SQL_DRIVER_NOPROMPT);
    else
      rc = browse ? SQLBrowseConnect(p(dbc), text, (short) SQL_NTS, result, size, length)
          : SQLDriverConnect(p(dbc), null, text, (short) SQL_NTS, result, size, length, SQL_DRIVER_NOPROMPT);
    if (out != null) {
      if (charset == null) {
        out.setValue(readWide(result, CONNECT_TEXT));
      } else {
        int n = 0;
        while (n < CONNECT_TEXT && result.getByte(n) != 0)
          n++;
        out.setValue(new String(result.getByteArray(0, n), charset));
      }
    }
    return rc;
  }

  public static short SQLDisconnect(long dbc) {
    return SQLDisconnect(p(dbc));
  }

  /** SQL_COMMIT or SQL_ROLLBACK on a connection. */
  public static short SQLEndTran(long dbc, int completion) {
    return SQLEndTran((short) SQL_HANDLE_DBC, p(dbc), (short) completion);
  }

  public static short SQLGetInfo(long dbc, int type, StringRef value) {
    return text(value, true, (buf, size, len) -> SQLGetInfoW(p(dbc), (short) type, buf, size, len));
  }

  /** Numeric information (SQLUSMALLINT or SQLUINTEGER). */
  public static short SQLGetInfo(long dbc, int type, long[] value) {
    Memory m = zeroed(8);
    short rc = SQLGetInfoW(p(dbc), (short) type, m, (short) 8, null);
    value[0] = m.getLong(0);
    return rc;
  }

  public static short SQLGetDiagRec(int type, long handle, int record, StringRef state, long[] nativeError,
      StringRef message) {
    Memory st = zeroed(12);
    Memory code = zeroed(8);
    short rc = text(message, false,
        (buf, size, len) -> SQLGetDiagRecW((short) type, p(handle), (short) record, st, code, buf, size, len));
    state.setValue(readWide(st, 5));
    nativeError[0] = code.getInt(0);
    return rc;
  }

  public static short SQLExecDirect(long stmt, String sql) {
    return SQLExecDirectW(p(stmt), wide(sql), SQL_NTS);
  }

  public static short SQLPrepare(long stmt, String sql) {
    return SQLPrepareW(p(stmt), wide(sql), SQL_NTS);
  }

  public static short SQLExecute(long stmt) {
    return SQLExecute(p(stmt));
  }

  public static short SQLNumResultCols(long stmt, long[] count) {
    Memory m = zeroed(8);
    short rc = SQLNumResultCols(p(stmt), m);
    count[0] = m.getShort(0);
    return rc;
  }

  /** out receives {SQL type, column size, decimal digits, nullable}. */
  public static short SQLDescribeCol(long stmt, int column, StringRef name, long[] out) {
    Memory type = zeroed(8), size = zeroed(8), digits = zeroed(8), nullable = zeroed(8);
    short rc = text(name, false,
        (buf, n, len) -> SQLDescribeColW(p(stmt), (short) column, buf, n, len, type, size, digits, nullable));
    out[0] = type.getShort(0);
    out[1] = size.getLong(0);
    out[2] = digits.getShort(0);
    out[3] = nullable.getShort(0);
    return rc;
  }

  /** A text field goes to text, a numeric one to number[0]; either may be null. */
  public static short SQLColAttribute(long stmt, int column, int field, StringRef text, long[] number) {
    Memory num = zeroed(8);
    short rc = text == null ? SQLColAttributeW(p(stmt), (short) column, (short) field, null, (short) 0, null, num)
        : text(text, true, (buf, size, len) -> SQLColAttributeW(p(stmt), (short) column, (short) field, buf, size,
            len, num));
    if (number != null)
      number[0] = num.getLong(0);
    return rc;
  }

  public static short SQLFetch(long stmt) {
    return SQLFetch(p(stmt));
  }

  /**
   * Reads column into value[0] as the Java form of cType: text (SQL_C_CHAR and SQL_C_WCHAR, read
   * as UTF-16) as String, SQL_C_BINARY as byte[], the integer C types as Byte, Short, Integer or
   * Long, SQL_C_BIT as Boolean, SQL_C_FLOAT/DOUBLE as Float/Double, and the date, time and
   * timestamp structs as java.sql types; SQL NULL as null. Text and binary are read in parts until
   * the driver has no more.
   */
  public static short SQLGetData(long stmt, int column, int cType, Object[] value) {
    if (cType == SQL_C_CHAR)
      cType = SQL_C_WCHAR;
    Memory ind = zeroed(8);
    if (cType == SQL_C_WCHAR || cType == SQL_C_BINARY)
      return getLongData(p(stmt), (short) column, (short) cType, ind, value);
    Memory m = zeroed(16);
    short rc = SQLGetData(p(stmt), (short) column, (short) cType, m, 16, ind);
    if (rc != SQL_SUCCESS && rc != SQL_SUCCESS_WITH_INFO)
      return rc;
    value[0] = ind.getLong(0) == SQL_NULL_DATA ? null : fixed(m, cType);
    return rc;
  }

  /** A value of a fixed-size C type (not text or binary) in m, as SQLGetData gives it. */
  private static Object fixed(Memory m, int cType) {
    switch (cType) {
      case SQL_C_BIT: return m.getByte(0) != 0;
      case SQL_C_STINYINT: return m.getByte(0);
      case SQL_C_SSHORT: return m.getShort(0);
      case SQL_C_SLONG: return m.getInt(0);
      case SQL_C_SBIGINT: return m.getLong(0);
      case SQL_C_FLOAT: return m.getFloat(0);
      case SQL_C_DOUBLE: return m.getDouble(0);
      case SQL_C_TYPE_DATE:
        return Date.valueOf(java.time.LocalDate.of(m.getShort(0), m.getShort(2), m.getShort(4)));
      case SQL_C_TYPE_TIME:
        return Time.valueOf(java.time.LocalTime.of(m.getShort(0), m.getShort(2), m.getShort(4)));
      case SQL_C_TYPE_TIMESTAMP:
        return Timestamp.valueOf(java.time.LocalDateTime.of(m.getShort(0), m.getShort(2), m.getShort(4),
            m.getShort(6), m.getShort(8), m.getShort(10), m.getInt(12)));
      default: throw new IllegalArgumentException("C type " + cType);
    }
  }

  private static short getLongData(Pointer stmt, short column, short cType, Memory ind, Object[] value) {
    int term = cType == SQL_C_WCHAR ? 2 : 0;
    ByteArrayOutputStream data = new ByteArrayOutputStream();
    long size = 8192;
    short rc;
    while (true) {
      Memory buf = new Memory(size);
      rc = SQLGetData(stmt, column, cType, buf, size, ind);
      if (rc == SQL_NO_DATA && data.size() > 0) {
        rc = SQL_SUCCESS;
        break;
      }
      if (rc != SQL_SUCCESS && rc != SQL_SUCCESS_WITH_INFO)
        return rc;
      long left = ind.getLong(0);
      if (left == SQL_NULL_DATA) {
        value[0] = null;
        return rc;
      }
      boolean more = left == SQL_NO_TOTAL || left > size - term;
      int got = (int) (more ? size - term : left);
      data.write(buf.getByteArray(0, got), 0, got);
      if (!more)
        break;
      // The next part gets a buffer that holds the rest when the driver said how much is left.
      size = left == SQL_NO_TOTAL ? size * 2 : left - got + term;
    }
    value[0] = term > 0 ? new String(data.toByteArray(), StandardCharsets.UTF_16LE) : data.toByteArray();
    return rc;
  }

  public static short SQLRowCount(long stmt, long[] count) {
    Memory m = zeroed(8);
    short rc = SQLRowCount(p(stmt), m);
    count[0] = m.getLong(0);
    return rc;
  }

  public static short SQLMoreResults(long stmt) {
    return SQLMoreResults(p(stmt));
  }

  public static short SQLCancel(long stmt) {
    return SQLCancel(p(stmt));
  }

  /**
   * Binds a parameter (1-based; ioType SQL_PARAM_INPUT, SQL_PARAM_INPUT_OUTPUT or SQL_PARAM_OUTPUT)
   * from a Java value: String (and any other object, by
   * toString; BigDecimal in plain form) as UTF-16 text, byte[] as binary, Boolean as bit,
   * Byte/Short/Integer as 32-bit and Long as 64-bit integers, Float/Double as double,
   * java.sql.Date/Time/Timestamp as their structs, null as SQL NULL. A columnSize of 0 takes the
   * length of text or binary values. The buffers are kept until SQL_RESET_PARAMS or SQL_DROP.
   * An output parameter's buffer has room for what the source writes (text and binary up to
   * OUT_SIZE bytes), in the C type of its value, or of sqlType when it is null; getParamData reads it.
   */
  public static short SQLBindParameter(long stmt, int number, int ioType, int sqlType, long columnSize,
      int digits, Object value) {
    int cType;
    Memory buf = null;
    long size = 0;
    long length;
    if (value == null) {
      cType = ioType == SQL_PARAM_INPUT ? SQL_C_WCHAR : DriverLogger.mapType(sqlType, 0, null);
      length = SQL_NULL_DATA;
    } else if (value instanceof byte[]) {
      byte[] b = (byte[]) value;
      cType = SQL_C_BINARY;
      buf = new Memory(Math.max(1, b.length));
      buf.write(0, b, 0, b.length);
      length = b.length;
      if (columnSize == 0) columnSize = Math.max(1, b.length);
    } else if (value instanceof Boolean || value instanceof Byte || value instanceof Short
        || value instanceof Integer || value instanceof Long || value instanceof Float || value instanceof Double) {
      buf = zeroed(8);
      if (value instanceof Boolean) {
        cType = SQL_C_BIT;
        buf.setByte(0, (byte) ((Boolean) value ? 1 : 0));
      } else if (value instanceof Long) {
        cType = SQL_C_SBIGINT;
        buf.setLong(0, (Long) value);
      } else if (value instanceof Float || value instanceof Double) {
        cType = SQL_C_DOUBLE;
        buf.setDouble(0, ((Number) value).doubleValue());
      } else {
        cType = SQL_C_SLONG;
        buf.setInt(0, ((Number) value).intValue());
      }
      length = 0;
    } else if (value instanceof Timestamp || value instanceof Date || value instanceof Time) {
      buf = zeroed(16);
      if (value instanceof Timestamp) {
        java.time.LocalDateTime t = ((Timestamp) value).toLocalDateTime();
        cType = SQL_C_TYPE_TIMESTAMP;
        setShorts(buf, 0, t.getYear(), t.getMonthValue(), t.getDayOfMonth(), t.getHour(), t.getMinute(),
            t.getSecond());
        buf.setInt(12, t.getNano());
      } else if (value instanceof Date) {
        java.time.LocalDate d = ((Date) value).toLocalDate();
        cType = SQL_C_TYPE_DATE;
        setShorts(buf, 0, d.getYear(), d.getMonthValue(), d.getDayOfMonth());
      } else {
        java.time.LocalTime t = ((Time) value).toLocalTime();
        cType = SQL_C_TYPE_TIME;
        setShorts(buf, 0, t.getHour(), t.getMinute(), t.getSecond());
      }
      length = 0;
    } else {
      String s = value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
      cType = SQL_C_WCHAR;
      buf = wide(s);
      size = buf.size();
      length = size - 2;
      if (columnSize == 0) columnSize = Math.max(1, s.length());
    }
    if (ioType != SQL_PARAM_INPUT) {
      boolean varying = cType == SQL_C_WCHAR || cType == SQL_C_BINARY;
      Memory room = zeroed(varying ? Math.max(OUT_SIZE, buf == null ? 0 : buf.size()) : 16);
      if (buf != null)
        room.write(0, buf.getByteArray(0, (int) buf.size()), 0, (int) buf.size());
      buf = room;
      if (varying) {
        size = room.size();
        columnSize = Math.max(columnSize, cType == SQL_C_WCHAR ? size / 2 - 1 : size);
      }
    }
    Memory ind = zeroed(8);
    // An output-only parameter has no input value: not SQL NULL either, which MariaDB's driver would read back as text.
    ind.setLong(0, ioType == SQL_PARAM_OUTPUT ? 0 : length);
    bound.computeIfAbsent(stmt, k -> new ConcurrentHashMap<>()).put(number, new Object[] {cType, buf, ind});
    return SQLBindParameter(p(stmt), (short) number, (short) ioType, (short) cType, (short) sqlType,
        columnSize, (short) digits, buf, size, ind);
  }

  /**
   * The value the source wrote to an output parameter (1-based) bound by SQLBindParameter, in the
   * Java form SQLGetData gives its C type; null for SQL NULL.
   */
  public static Object getParamData(long stmt, int number) {
    Object[] b = bound.get(stmt).get(number);
    int cType = (Integer) b[0];
    Memory buf = (Memory) b[1];
    long length = ((Memory) b[2]).getLong(0);
    if (length == SQL_NULL_DATA)
      return null;
    if (cType == SQL_C_WCHAR)
      return new String(buf.getByteArray(0, (int) Math.min(length, buf.size() - 2)), StandardCharsets.UTF_16LE);
    return cType == SQL_C_BINARY ? buf.getByteArray(0, (int) Math.min(length, buf.size())) : fixed(buf, cType);
  }

  public static short SQLNumParams(long stmt, long[] count) {
    Memory m = zeroed(8);
    short rc = SQLNumParams(p(stmt), m);
    count[0] = m.getShort(0);
    return rc;
  }

  /** out receives {SQL type, size, decimal digits, nullable}. */
  public static short SQLDescribeParam(long stmt, int number, long[] out) {
    Memory type = zeroed(8), size = zeroed(8), digits = zeroed(8), nullable = zeroed(8);
    short rc = SQLDescribeParam(p(stmt), (short) number, type, size, digits, nullable);
    out[0] = type.getShort(0);
    out[1] = size.getLong(0);
    out[2] = digits.getShort(0);
    out[3] = nullable.getShort(0);
    return rc;
  }

  /** In the catalog calls a null name passes no argument (all), any other text a pattern or name. */
  public static short SQLTables(long stmt, String catalog, String schema, String table, String types) {
    return SQLTablesW(p(stmt), wide(catalog), n(catalog), wide(schema), n(schema), wide(table), n(table),
        wide(types), n(types));
  }

  public static short SQLColumns(long stmt, String catalog, String schema, String table, String column) {
    return SQLColumnsW(p(stmt), wide(catalog), n(catalog), wide(schema), n(schema), wide(table), n(table),
        wide(column), n(column));
  }

  public static short SQLPrimaryKeys(long stmt, String catalog, String schema, String table) {
    return SQLPrimaryKeysW(p(stmt), wide(catalog), n(catalog), wide(schema), n(schema), wide(table), n(table));
  }

  public static short SQLForeignKeys(long stmt, String pkCatalog, String pkSchema, String pkTable,
      String fkCatalog, String fkSchema, String fkTable) {
    return SQLForeignKeysW(p(stmt), wide(pkCatalog), n(pkCatalog), wide(pkSchema), n(pkSchema), wide(pkTable),
        n(pkTable), wide(fkCatalog), n(fkCatalog), wide(fkSchema), n(fkSchema), wide(fkTable), n(fkTable));
  }

  /** unique: SQL_INDEX_UNIQUE or SQL_INDEX_ALL; reserved: 0 quick, 1 ensure. */
  public static short SQLStatistics(long stmt, String catalog, String schema, String table, int unique,
      int reserved) {
    return SQLStatisticsW(p(stmt), wide(catalog), n(catalog), wide(schema), n(schema), wide(table), n(table),
        (short) unique, (short) reserved);
  }

  public static short SQLProcedures(long stmt, String catalog, String schema, String procedure) {
    return SQLProceduresW(p(stmt), wide(catalog), n(catalog), wide(schema), n(schema), wide(procedure),
        n(procedure));
  }

  public static short SQLProcedureColumns(long stmt, String catalog, String schema, String procedure,
      String column) {
    return SQLProcedureColumnsW(p(stmt), wide(catalog), n(catalog), wide(schema), n(schema), wide(procedure),
        n(procedure), wide(column), n(column));
  }

  public static short SQLGetTypeInfo(long stmt, int sqlType) {
    return SQLGetTypeInfoW(p(stmt), (short) sqlType);
  }

  /**
   * SQL_INVALID_HANDLE (a handle already freed, as after close) is an SQLException. Passes on every
   * other code but SQL_SUCCESS_WITH_INFO and SQL_ERROR unchanged. For those it reads up
   * to maxRecords diagnostic records of the callback's handle: warnings go to addWarning, errors
   * become a chain of SQLExceptions with SQLSTATE and native code, the first of which is thrown.
   * An error without diagnostics (no handle yet) is thrown with messageFormat as its text.
   */
  public static short checkSQLError(short returnCode, wCallCallback callback, String messageFormat,
      long maxRecords) throws SQLException {
    if (returnCode == SQL_INVALID_HANDLE)
      throw new SQLException("Invalid ODBC handle: the connection or statement is closed.", "08003");
    if (returnCode != SQL_SUCCESS_WITH_INFO && returnCode != SQL_ERROR)
      return returnCode;
    SQLException first = null;
    long handle = callback.getHandle();
    for (int record = 1; handle != 0 && record <= maxRecords; record++) {
      StringRef state = new StringRef();
      StringRef message = new StringRef();
      long[] code = new long[1];
      short rc = SQLGetDiagRec(callback.getHandleType(), handle, record, state, code, message);
      if (rc != SQL_SUCCESS && rc != SQL_SUCCESS_WITH_INFO)
        break;
      if (returnCode == SQL_SUCCESS_WITH_INFO) {
        callback.addWarning(new SQLWarning(message.getValue(), state.getValue(), (int) code[0]));
      } else {
        SQLException e = new SQLException(message.getValue(), state.getValue(), (int) code[0]);
        if (first == null)
          first = e;
        else
          first.setNextException(e);
      }
    }
    if (returnCode == SQL_ERROR) {
      if (first == null)
        first = new SQLException(messageFormat == null || messageFormat.isEmpty()
            ? "ODBC call failed with SQL_ERROR" : messageFormat);
      throw first;
    }
    return returnCode;
  }

  private interface TextCall {
    short call(Memory buffer, short size, Memory length);
  }

  /**
   * Runs an ODBC call that writes text and its length (SQLSMALLINT, in bytes or characters), and
   * runs it again with a buffer big enough when the text was cut short (01004).
   */
  private static short text(StringRef out, boolean sizeInBytes, TextCall call) {
    int chars = 512;
    while (true) {
      Memory buf = zeroed(chars * 2L + 2);
      Memory length = zeroed(8);
      short rc = call.call(buf, (short) (sizeInBytes ? chars * 2 : chars), length);
      int have = length.getShort(0) / (sizeInBytes ? 2 : 1);
      if (rc == SQL_SUCCESS_WITH_INFO && have >= chars && chars < 16383) {
        chars = Math.min(have + 1, 16383);
        continue;
      }
      if (rc == SQL_SUCCESS || rc == SQL_SUCCESS_WITH_INFO)
        out.setValue(readWide(buf, chars));
      return rc;
    }
  }

  private static Pointer p(long handle) {
    return handle == 0 ? null : new Pointer(handle);
  }

  private static short n(String s) {
    return (short) (s == null ? 0 : SQL_NTS);
  }

  private static Memory zeroed(long size) {
    Memory m = new Memory(size);
    m.clear();
    return m;
  }

  private static void setShorts(Memory m, int offset, int... values) {
    for (int i = 0; i < values.length; i++)
      m.setShort(offset + 2L * i, (short) values[i]);
  }

  /** NUL-terminated UTF-16LE text, or null for null. */
  private static Memory wide(String s) {
    return s == null ? null : terminated(s.getBytes(StandardCharsets.UTF_16LE), 2);
  }

  private static Memory narrow(String s, Charset charset) {
    return s == null ? null : terminated(s.getBytes(charset), 1);
  }

  private static Memory terminated(byte[] b, int term) {
    Memory m = zeroed(b.length + term);
    m.write(0, b, 0, b.length);
    return m;
  }

  private static String readWide(Memory m, int maxChars) {
    int n = 0;
    while (n < maxChars && m.getShort(2L * n) != 0)
      n++;
    return new String(m.getByteArray(0, 2 * n), StandardCharsets.UTF_16LE);
  }
}
