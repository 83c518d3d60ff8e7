/*
 * Exercises BulkRows, the connection's store of temporary tables, from creation through inserts,
 * reads, clearing and dropping. Tables are made from ColumnInfo arrays, filled with MimeEntry
 * objects keyed by column name or with Vectors matched by position, and read back through a
 * StreamReader cursor or as a SELECT on the data access that holds the table. The name suffix
 * picks the store: #CACHE in any case goes to the cache database, other names stay in memory. The
 * last test runs plain SQL on the in-memory data access.
 */
package GarviTia;

import static org.junit.jupiter.api.Assertions.*;

import cdata.sql.ColumnInfo;
import cdata.sql.IDataAccess;
import cdata.sql.IResultSet;
import cdata.sql.QueryParameter;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SQLQuery;
import cdata.sql.SqlParser;
import cdata.sql.SqlTable;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.Arrays;
import java.util.Properties;
import java.util.Vector;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** #TEMP tables from the start: BulkRows over the connection's memory tables. */
class TempTablesTest {
  /**
   * Id and Name with sizes 10 and 50, shared by the tests that create order tables.
   */
  private static final ColumnInfo[] ORDER_COLUMNS = { new ColumnInfo("Id", Types.INTEGER, 10), new ColumnInfo("Name", Types.VARCHAR, 50) };

  private static ConnectionContext2 connect() {
    // Each call builds a new context with no properties.
    return ConnectionContext2.create("jdbc:jdbcodbc:DRIVER=SQLite3;Database=target/t.db", new Properties());
  }

  /**
   * A row for replaceRows, whose values fill the table's columns in order.
   */
  private static Vector<Object> row(Object... values) {
    return new Vector<>(Arrays.asList(values));
  }

  @Test
  void createFillReadClearAndDrop() throws Exception {
    BulkRows rows = connect().getBulkRows();
    SqlTable orders = new SqlTable("Orders#TEMP");
    rows.createTable(orders, ORDER_COLUMNS);
    assertTrue(rows.tableExists(orders));
    // The keys are matched without regard to case, so name fills Name, and the unknown key Note
    // adds a column at the end of the table, as getNames shows.
    MimeEntry first = new MimeEntry();
    first.set("name", "a");
    first.set("Id", "1");
    first.set("Note", "new");
    rows.insertRows(orders, first);
    // replaceRows takes values by position; this row has no Note, so it reads back as null.
    rows.replaceRows(orders, row("2", "b"));

    // getValues returns one row and moves on, and isOpen reports whether a row is left, so it
    // turns false after the second row.
    StreamReader reader = rows.openReader(orders);
    assertArrayEquals(new String[] { "Id", "Name", "Note" }, reader.getNames());
    assertTrue(reader.isOpen());
    assertArrayEquals(new String[] { "1", "a", "new" }, reader.getValues());
    assertTrue(reader.isOpen());
    assertArrayEquals(new String[] { "2", "b", null }, reader.getValues());
    assertFalse(reader.isOpen());

    // The SELECT reports Id as INTEGER from its ColumnInfo although values were given as strings;
    // value 1 is Name.
    IResultSet selected = rows.getDataAccess(orders).executeQuery(rows.createSelectStatement(orders), null, 0);
    assertEquals(Types.INTEGER, selected.getMetadata()[0].getDataType());
    assertTrue(selected.next());
    assertEquals("a", selected.getValue(1));

    // After clearRows a reader opens on no rows, and after dropTable any write fails with an error
    // that names the table with its suffix.
    rows.clearRows(orders);
    assertFalse(rows.openReader(orders).isOpen());
    rows.dropTable(orders);
    assertFalse(rows.tableExists(orders));
    SqlException missing = assertThrows(SqlException.class, () -> rows.replaceRows(orders, row("3")));
    assertEquals("The table [Orders#TEMP] does not exist.", missing.getMessage());
  }

  @Test
  void lastResultInfoLayout() throws Exception {
    ConnectionContext2 context = connect();
    // ExternalBulkInfoColumns adds extra columns to the result info table; it is set on the
    // context before getBulkRows is called.
    context.putProperty("ExternalBulkInfoColumns", new String[] { "Key" });
    BulkRows rows = context.getBulkRows();
    rows.createResultsTable();
    ColumnInfo[] columns = rows.getDataAccess(BulkRows.RESULT_INFO_TABLE_NAME).getColumns(null, null, "LastResultInfo", null);
    String[] names = Arrays.stream(columns).map(ColumnInfo::getColumnName).toArray(String[]::new);
    // Five fixed columns come first, then the extra Key column; ErrorMessage has size 2000.
    assertArrayEquals(new String[] { "Success", "ErrorStatusCode", "ErrorMessage", "ErrorDescription", "AffectedRows", "Key" }, names);
    assertArrayEquals(new int[] { Types.BOOLEAN, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.INTEGER, Types.VARCHAR },
        Arrays.stream(columns).mapToInt(ColumnInfo::getDataType).toArray());
    assertEquals(2000, columns[2].getColumnSize());

    // The row is given by position across all six columns.
    rows.replaceRows(BulkRows.RESULT_INFO_TABLE, row("false", "E1", "bad", null, "0", "k1"));
    IResultSet result = rows.getResultSet();
    // getResultSet shows only the five fixed columns, so Key is left out; value 1 is
    // ErrorStatusCode and value 4 AffectedRows.
    assertEquals(5, result.getColumnCount());
    assertTrue(result.next());
    assertEquals("E1", result.getValue(1));
    assertEquals("0", result.getValue(4));
    assertFalse(result.next());
    // Two given columns plus the five fixed result columns make seven.
    assertEquals(7, rows.withResultInfoColumns(new ColumnInfo[2]).length);
  }

  @Test
  void streamReaderCursor() throws Exception {
    BulkRows rows = connect().getBulkRows();
    rows.createTable("Notes", new ColumnInfo[] { new ColumnInfo("Text", Types.VARCHAR, 10) });
    // NullValues.EXPLICIT_NULL stores a real null, so the first row reads as null.
    rows.replaceRows(new SqlTable("Notes"), row(NullValues.EXPLICIT_NULL));
    rows.replaceRows(new SqlTable("Notes"), row("héllo"));
    StreamReader reader = rows.openReader(new SqlTable("Notes"));
    assertNull(reader.getStringAt(0));
    assertTrue(reader.isOpen());
    assertTrue(reader.isNullAt(0));
    // readInto returns -1 at the end of a value, and the null row has no bytes, so the first call
    // already gives -1 and the reader then stands on the second row.
    assertEquals(-1, reader.readInto(0, new byte[4], 0, 4));
    assertTrue(reader.isOpen());
    // findIndex matches the column name without regard to case.
    assertEquals(0, reader.findIndex("text"));
    byte[] buffer = new byte[8];
    // The second row is six UTF-8 bytes, as é takes two: the first call fills 4, the next gives
    // the last 2 of its 4-byte window, the third returns -1, and with no rows left isOpen turns
    // false.
    assertEquals(4, reader.readInto(0, buffer, 0, 4));
    assertEquals(2, reader.readInto(0, buffer, 4, 4));
    assertEquals(-1, reader.readInto(0, buffer, 6, 2));
    assertEquals("héllo", new String(buffer, 0, 6, "UTF-8"));
    assertFalse(reader.isOpen());
  }

  /** #CACHE goes to the cache database (a SQLite file) as generated SQL; other suffixes stay in the name. */
  @Test
  void suffixPicksTheDataAccess(@TempDir Path dir) throws Exception {
    Properties info = new Properties();
    // Points the cache database at a new SQLite file in the test's temporary directory.
    info.setProperty("CacheConnection", "jdbc:sqlite:" + dir.resolve("cache.db"));
    ConnectionContext2 context = ConnectionContext2.create("jdbc:jdbcodbc:DSN=none", info);
    BulkRows rows = context.getBulkRows();
    TempTableManager memory = context.getMemoryStore().getTempTableManager();
    for (String name : new String[] { "A#cache", "B#TEMP", "C#temp", "D#X" })
      rows.createTable(name, ORDER_COLUMNS);
    // Only an upper-case #TEMP is cut from the stored name; lower-case #temp and an unknown suffix
    // stay in it, and A is not in memory because its #cache suffix sent it to the cache.
    assertNotNull(memory.getTable(new SqlTable("B"), false));
    assertNotNull(memory.getTable(new SqlTable("C#temp"), false));
    assertNotNull(memory.getTable(new SqlTable("D#X"), false));
    assertNull(memory.getTable(new SqlTable("A"), false));

    // The suffix is matched without regard to case, so A#CACHE finds the table created as A#cache.
    SqlTable orders = new SqlTable("A#CACHE");
    assertTrue(rows.tableExists(orders));
    MimeEntry entry = new MimeEntry();
    entry.set("Id", "1");
    entry.set("Name", "a");
    rows.insertRows(orders, entry);
    entry.set("Name", "b");
    // updateRows writes the entry's values into rows where Id is 1; the direct check queries
    // SQLite by the bare name A, as the suffix is not part of the cache table's name.
    rows.updateRows(orders, entry, "Id", "1");
    // A statement on the context's jdbc connection reads the cache file directly, outside
    // BulkRows.
    Statement cache = ((ConnectionContext) context.getDataAccess(false)).jdbc.createStatement();
    try (ResultSet named = cache.executeQuery("SELECT Name FROM A WHERE Id = 1")) {
      assertTrue(named.next());
      assertEquals("b", named.getString(1));
    }
    StreamReader reader = rows.openReader(orders);
    assertTrue(reader.isOpen());
    assertEquals("b", reader.getStringAt(reader.findIndex("Name")));
    assertFalse(reader.isOpen());
    reader.close();
    // clearRows on a #CACHE table deletes its rows in SQLite, as the direct SELECT then shows.
    rows.clearRows(orders);
    try (ResultSet left = cache.executeQuery("SELECT * FROM A")) {
      assertFalse(left.next());
    }
    rows.dropTable(orders);
    assertFalse(rows.tableExists(orders));
  }

  @Test
  void memoryTablesTakeSql() throws Exception {
    // The context's own data access is the in-memory engine, which runs the SQL below on memory
    // tables.
    IDataAccess memory = connect().getContext().getDataAccess();
    memory.executeQuery(new SQLQuery(SqlParser.Parse("CREATE TABLE t (a INTEGER, b VARCHAR(5))"), 1), null, 0);
    QueryParameterCollection params = new QueryParameterCollection();
    params.add(new QueryParameter("@p1", Types.VARCHAR, "x"));
    // The column list (b, a) reorders the values, @p1 is bound from the collection, and one
    // statement inserts two rows.
    assertEquals(2, memory.executeQuery(new SQLQuery(SqlParser.Parse("INSERT INTO t (b, a) VALUES (@p1, 1), ('y', 2)"), 1), params, 0).getRowsAffected());
    IResultSet all = memory.executeQuery(new SQLQuery(SqlParser.Parse("SELECT * FROM t"), 1), null, 0);
    assertTrue(all.next());
    assertEquals("x", all.getValue(1));
    // A SELECT naming a column is refused here, while SELECT * is accepted.
    assertThrows(SqlException.class, () -> memory.executeQuery(new SQLQuery(SqlParser.Parse("SELECT a FROM t"), 1), null, 0));
    assertEquals(2, memory.executeQuery(new SQLQuery(SqlParser.Parse("DELETE FROM t"), 1), null, 0).getRowsAffected());
    memory.executeQuery(new SQLQuery(SqlParser.Parse("DROP TABLE t"), 1), null, 0);
    // After DROP TABLE, getColumns for t gives an empty array rather than throwing.
    assertEquals(0, memory.getColumns(null, null, "t", null).length);
  }
}
