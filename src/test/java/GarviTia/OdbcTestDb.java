/*
 * Creates an empty SQLite file in a new temporary directory and opens one ODBC connection to it
 * through the SQLite3 driver; exec and query then run SQL on that connection through OdbcSql. Both
 * use run, which prepares, binds and executes a statement that the caller must later drop. close
 * releases the connection and then the environment, so it belongs after the last call. Every
 * return code passes through a Handle's checkError, which raises SQLException on failure.
 */
package GarviTia;

import static cdata.jdbc.jdbcodbc.OdbcSql.*;

import cdata.jdbc.jdbcodbc.OdbcSql;
import cdata.jdbc.jdbcodbc.PointerRef;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/** A fresh SQLite file made through ODBC (DRIVER=SQLite3), with SQL run on it through OdbcSql. */
public final class OdbcTestDb implements AutoCloseable {
  public final Path file;
  private final Handle env, dbc;

  public OdbcTestDb() throws Exception {
    Path dir = Files.createTempDirectory("odbc");
    // Registered before the file because deleteOnExit removes paths in reverse order of
    // registration, so the file goes first and the directory is empty when its turn comes.
    dir.toFile().deleteOnExit();
    file = dir.resolve("test.db");
    file.toFile().deleteOnExit();
    // The environment Handle exists before its native handle so that checkError can report on the
    // allocation itself; the handle field is filled in afterwards.
    env = new Handle(SQL_HANDLE_ENV, 0);
    PointerRef ref = new PointerRef();
    env.checkError(SQLAllocEnv(ref));
    env.handle = ref.getValue();
    // ODBC requires the version attribute to be set on the environment before a connection handle
    // is allocated from it.
    SQLSetEnvAttr(env.handle, SQL_ATTR_ODBC_VERSION, SQL_OV_ODBC3, 0);
    env.checkError(SQLAllocConnect(env.handle, ref));
    dbc = new Handle(SQL_HANDLE_DBC, ref.getValue());
    dbc.checkError(SQLDriverConnect(dbc.handle, connectionString(), null, null));
  }

  public String connectionString() {
    return "DRIVER=SQLite3;Database=" + file;
  }

  /** Runs a statement with parameters bound by position; returns the row count. */
  public long exec(String sql, Object... params) throws SQLException {
    Handle st = run(sql, params);
    long[] n = new long[1];
    st.checkError(SQLRowCount(st.handle, n));
    SQLFreeStmt(st.handle, SQL_DROP);
    return n[0];
  }

  /** Rows of a query: integer columns as Long, float ones as Double, binary as byte[], rest as String. */
  public List<Object[]> query(String sql, Object... params) throws SQLException {
    Handle st = run(sql, params);
    try {
      long[] n = new long[1], d = new long[4];
      st.checkError(SQLNumResultCols(st.handle, n));
      int[] cTypes = new int[(int) n[0]];
      for (int i = 0; i < cTypes.length; i++) {
        // The first element of d is read as the column's ODBC SQL type code; the name buffer is
        // not read.
        st.checkError(SQLDescribeCol(st.handle, i + 1, new cdata.jdbc.jdbcodbc.StringRef(), d));
        int t = (int) d[0];
        // Integer type codes are fetched as signed bigint, the float, real and double codes as
        // double, the binary codes as binary, and every other code as wide characters.
        cTypes[i] = t == 4 || t == 5 || t == -5 || t == -6 ? SQL_C_SBIGINT : t == 6 || t == 7 || t == 8
            ? SQL_C_DOUBLE : t == -2 || t == -3 || t == -4 ? SQL_C_BINARY : SQL_C_WCHAR;
      }
      List<Object[]> rows = new ArrayList<>();
      // checkError hands back the return code, so the loop ends on SQL_NO_DATA after the last row.
      while (st.checkError(SQLFetch(st.handle)) != SQL_NO_DATA) {
        Object[] row = new Object[cTypes.length], v = new Object[1];
        for (int i = 0; i < row.length; i++) {
          st.checkError(SQLGetData(st.handle, i + 1, cTypes[i], v));
          row[i] = v[0];
        }
        rows.add(row);
      }
      return rows;
    } finally {
      SQLFreeStmt(st.handle, SQL_DROP);
    }
  }

  /**
   * On success the caller owns the returned statement and must drop it; on any failure it is
   * dropped here before the exception goes on.
   */
  private Handle run(String sql, Object[] params) throws SQLException {
    PointerRef ref = new PointerRef();
    dbc.checkError(SQLAllocStmt(dbc.handle, ref));
    Handle st = new Handle(SQL_HANDLE_STMT, ref.getValue());
    try {
      st.checkError(SQLPrepare(st.handle, sql));
      // Parameters are numbered from 1; a Number binds as BIGINT and anything else, null included,
      // as NVARCHAR.
      for (int i = 0; i < params.length; i++)
        st.checkError(SQLBindParameter(st.handle, i + 1, SQL_PARAM_INPUT,
            params[i] instanceof Number ? Types.BIGINT : Types.NVARCHAR, 0, 0, params[i]));
      st.checkError(SQLExecute(st.handle));
      return st;
    } catch (SQLException e) {
      SQLFreeStmt(st.handle, SQL_DROP);
      throw e;
    }
  }

  @Override
  public void close() {
    // Disconnects before freeing, and frees the connection before the environment it came from.
    SQLDisconnect(dbc.handle);
    SQLFreeConnect(dbc.handle);
    SQLFreeEnv(env.handle);
  }

  static final class Handle implements wCallCallback {
    final short type;
    long handle;

    Handle(int type, long handle) {
      this.type = (short) type;
      this.handle = handle;
    }

    public void doLog(int level, String message) {}

    public void addWarning(SQLWarning warning) {}

    public short checkError(short rc) throws SQLException {
      return OdbcSql.checkSQLError(rc, this, "", 3L);
    }

    public short checkError(short rc, String messageFormat) throws SQLException {
      return OdbcSql.checkSQLError(rc, this, messageFormat, 3L);
    }

    public long getHandle() {
      return handle;
    }

    public short getHandleType() {
      return type;
    }

    public Charset getCharset() {
      return null;
    }
  }
}
