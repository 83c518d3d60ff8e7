/*
 * Evaluates aggregate, window and formula nodes over hand-made rows in the order an executor
 * drives them. A node is built from a SqlFormulaColumn, given its argument node and bound to a
 * ConnectionContext. Rows are then fed one at a time: apply() opens or continues a frame before
 * each evaluate(), and evaluateRow() reads the value built so far. Each row from rows() holds a
 * single value at index 0, typed by SqlTypeInfo.typeOf, which is where column() binds its
 * argument. The formula test runs MOD through a FunctionRegistry over a proxy config, and the last
 * test checks equality and ordering of RowValue.
 */
package GarviTia;

import static org.junit.jupiter.api.Assertions.*;

import cdata.sql.ColumnInfo;
import cdata.sql.DbOptions;
import cdata.sql.FormulaEvaluationContext;
import cdata.sql.IDataConnection;
import cdata.sql.IValueComparer;
import cdata.sql.IValueConverter;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlOverClause;
import cdata.sql.SqlTable;
import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;
import cdata.sql.SqlWildcardColumn;

import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import org.junit.jupiter.api.Test;

/** Aggregate, window and formula nodes evaluated over rows, as the decomposed executor drives them. */
class NodeEvaluationTest {
    private static final SqlTable T = new SqlTable("t");
    /**
     * JUnit makes a new instance for each test method, so every test binds and compares against
     * its own context.
     */
    private final ConnectionContext ctx = new ConnectionContext();

    /**
     * Binds the column node to index 0, where rows() places each value, with the given SQL type.
     */
    private static CalculatedColumn column(SqlColumn c, int type) {
        CalculatedColumn node = new CalculatedColumn(c, null);
        node.bindColumn(0, new ColumnInfo(c.getColumnName(), type, 10));
        return node;
    }

    /**
     * A literal number node, used as the ranking functions' argument and as NTILE's tile count.
     */
    private static NamedColumn number(String n) {
        return new NamedColumn(new SqlValueExpression(SqlValueType.NUMBER, n), null, null);
    }

    private static List<DataRow> rows(Object... values) {
        List<DataRow> rows = new ArrayList<DataRow>();
        for (Object v : values) {
            DataRow row = new DataRow(false);
            row.addValue(new TypedValue(v, SqlTypeInfo.typeOf(v), false));
            rows.add(row);
        }
        return rows;
    }

    /**
     * With over set, an empty OVER clause makes the node a window function; the argument is
     * attached before bind.
     */
    private WindowAggregateColumn node(String name, TreeNode argument, boolean over) throws Exception {
        SqlFormulaColumn f = new SqlFormulaColumn(name, null, over ? new SqlOverClause(null, null, null) : null);
        WindowAggregateColumn node = new WindowAggregateColumn(f, null);
        node.replaceChild(null, argument);
        node.bind(ctx);
        return node;
    }

    /** Feeds every row into one frame; per row (windowed) or at the end the finished values. */
    private static List<Object> run(WindowAggregateColumn node, List<DataRow> rows, boolean[] peers, boolean perRow) throws Exception {
        // One frame at position 0 serves all rows; peers[i] tells apply that row i ties with the
        // row before it, and null peers means no ties.
        DataRow frame = new DataRow(false);
        List<Object> out = new ArrayList<Object>();
        node.setRowPosition(0);
        for (int i = 0; i < rows.size(); i++) {
            node.apply(frame, 0, peers != null && peers[i]);
            node.evaluate(rows.get(i));
            // Windowed runs collect a value after each row; grouped runs read once after the last
            // row, giving a one-element list.
            if (perRow) out.add(node.evaluateRow(frame).getValue());
        }
        if (!perRow) out.add(node.evaluateRow(frame).getValue());
        return out;
    }

    private Object aggregate(String name, Object... values) throws Exception {
        return run(node(name, column(new SqlGeneralColumn(T, "x"), Types.INTEGER), false), rows(values), null, false).get(0);
    }

    @Test
    void aggregatesSkipNullsAndFollowSql() throws Exception {
        // For 2, null, 4, 6 the NULL is skipped: COUNT 3, SUM 12 as a Long, AVG 12 / 3 = 4.0.
        assertEquals(3, aggregate("COUNT", 2, null, 4, 6));
        assertEquals(12L, aggregate("sum", 2, null, 4, 6));
        assertEquals(4.0, aggregate("AVG", 2, null, 4, 6));
        assertEquals(2, aggregate("MIN", 2, null, 4, 6));
        assertEquals(6, aggregate("MAX", 4, null, 6, 2));
        // The mean is 4 and the squared deviations 4, 0 and 4 sum to 8: sample VAR 8 / 2 = 4, VARP
        // 8 / 3, and STDEV sqrt(4) = 2.
        assertEquals(4.0, (Double) aggregate("VAR", 2, null, 4, 6), 1e-12);
        assertEquals(8.0 / 3, (Double) aggregate("VARP", 2, null, 4, 6), 1e-12);
        assertEquals(2.0, (Double) aggregate("STDEV", 2, null, 4, 6), 1e-12);
        assertEquals(Math.sqrt(8.0 / 3), (Double) aggregate("STDEVP", 2, null, 4, 6), 1e-12);
        // one value: no sample variance; only NULLs: COUNT 0, the others NULL
        assertNull(aggregate("VAR", 5));
        // A single value has zero deviation over n = 1, so VARP is 0.0 while VAR, which divides by
        // n - 1, is NULL.
        assertEquals(0.0, aggregate("VARP", 5));
        assertEquals(0, aggregate("COUNT", null, null));
        for (String f : new String[] {"SUM", "AVG", "MIN", "STDEV"}) {
            assertNull(aggregate(f, null, null), f);
        }

        WindowAggregateColumn star = node("COUNT", new CalculatedColumn(new SqlWildcardColumn(T), null), false);
        // COUNT over the wildcard counts rows, NULLs included, giving 4, and the node is named
        // COUNT_1.
        assertEquals(List.of(4), run(star, rows(2, null, 4, null), null, false));
        assertEquals("COUNT_1", star.getName());

        WindowAggregateColumn sum = node("SUM", column(new SqlGeneralColumn(T, "x"), Types.DECIMAL), false);
        // A DECIMAL SUM stays a BigDecimal; 1.5 + 2.5 gives scale-one 4.0, and BigDecimal equality
        // compares scale.
        assertEquals(List.of(new BigDecimal("4.0")), run(sum, rows(new BigDecimal("1.5"), new BigDecimal("2.5")), null, false));
        assertTrue(sum.isGrouped());
        WindowAggregateColumn avg = node("AVG", column(new SqlGeneralColumn(T, "x"), Types.INTEGER), false);
        // AVG reports DOUBLE, and SUM over INTEGER reports BIGINT, which fits the Long 12L above.
        assertEquals(Types.DOUBLE, avg.getColumnInfo(-1, 0).getDataType());
        assertEquals(Types.BIGINT, node("SUM", column(new SqlGeneralColumn(T, "x"), Types.INTEGER), false).getColumnInfo(-1, 0).getDataType());
    }

    @Test
    void ranksTilesAndPercentsFollowPeers() throws Exception {
        // Only index 2 is a peer, so the two 20s tie.
        boolean[] peers = {false, false, true, false}; // ORDER BY 10, 20, 20, 30
        List<DataRow> rows = rows(10, 20, 20, 30);
        // RANK gives the tie 2 and jumps to 4, DENSE_RANK continues with 3, and ROW_NUMBER ignores
        // peers.
        assertEquals(List.of(1L, 2L, 2L, 4L), run(node("RANK", number("1"), true), rows, peers, true));
        assertEquals(List.of(1L, 2L, 2L, 3L), run(node("DENSE_RANK", number("1"), true), rows, peers, true));
        assertEquals(List.of(1L, 2L, 3L, 4L), run(node("ROW_NUMBER", number("1"), true), rows, peers, true));
        WindowAggregateColumn ntile = node("NTILE", number("3"), true);
        // NTILE needs the partition size: 4 rows in 3 tiles leave remainder 1, so tile 1 takes two
        // rows, giving 1, 1, 2, 3.
        ntile.setPartitionSize(4);
        assertEquals(List.of(1L, 1L, 2L, 3L), run(ntile, rows, peers, true));
        WindowAggregateColumn percent = node("PERCENT_RANK", number("1"), true);
        percent.setPartitionSize(4);
        // (rank - 1) / (n - 1) with ranks 1, 2, 2, 4 and n = 4 gives 0, 1/3, 1/3, 1.
        assertEquals(List.of(0.0, 1.0 / 3, 1.0 / 3, 1.0), run(percent, rows, peers, true));
        assertFalse(percent.isGrouped());
        // a running SUM keeps one value per frame, the NULL row adds nothing
        WindowAggregateColumn sum = node("SUM", column(new SqlGeneralColumn(T, "x"), Types.INTEGER), true);
        DataRow frame = new DataRow(false);
        List<Object> running = new ArrayList<Object>();
        for (DataRow row : rows(1, null, 2)) {
            sum.apply(frame, 0, false);
            running.add(sum.evaluate(row).getValue());
        }
        // evaluate returns the running total directly: 1, still 1 after the NULL, then 3, and the
        // frame keeps a single slot.
        assertEquals(java.util.Arrays.asList(1L, 1L, 3L), running);
        assertEquals(1, frame.size());
    }

    @Test
    void formulaColumnCallsTheRegistryFunctionOnRowValues() throws Exception {
        // getString answers "Disable" for SourceResolvesFunctions and the passed default for every
        // other key; other two-argument getters return their default, and all other calls return
        // null.
        ProviderConfig config = (ProviderConfig) Proxy.newProxyInstance(ProviderConfig.class.getClassLoader(),
            new Class<?>[] {ProviderConfig.class}, (proxy, method, args) -> {
                if (method.getName().equals("getString")) return DbOptions.SourceResolvesFunctions.equals(args[0]) ? "Disable" : args[1];
                return method.getName().startsWith("get") && args != null && args.length == 2 ? args[1] : null;
            });
        FunctionRegistry registry = new FunctionRegistry(config);
        registry.init();
        // Whatever the connection is asked, it answers with the registry built above; of the
        // context below, only getConnection returns something.
        IDataConnection connection = statement -> registry;
        FormulaEvaluationContext context = new FormulaEvaluationContext() {
            public IDataConnection getConnection() { return connection; }
            public IValueComparer getComparer() { return null; }
            public IValueConverter getConverter() { return null; }
            public IValueConverter getClientConverter() { return null; }
            public ColumnInfo getMetadata(SqlColumn column) { return null; }
            public boolean getAcceptSourceDateTimeString() { return false; }
            public Hashtable<String, Object> getPreEvaluateValues() { return null; }
        };
        SqlGeneralColumn x = new SqlGeneralColumn(T, "x", "x");
        SqlCollection<SqlExpression> params = new SqlCollection<SqlExpression>();
        params.add(x);
        params.add(new SqlValueExpression(SqlValueType.NUMBER, "3"));
        SqlFormulaColumn mod = new SqlFormulaColumn("MOD", params);
        // MOD gets two arguments, column x typed INTEGER and the literal 3, added before prepare.
        FormulaColumn node = new FormulaColumn(mod, mod, "MOD", null, context);
        node.addArgument(null, column(x, Types.INTEGER));
        node.addArgument(null, number("3"));
        node.prepare(ctx);
        // the result type of MOD follows its first argument's column
        assertEquals(Types.INTEGER, node.getColumnInfo(-1, 0).getDataType());
        RowValueItem value = node.evaluateLiteral(rows(7).get(0));
        // MOD(7, 3) = 1, typed INTEGER like x.
        assertEquals(1, value.getValue());
        assertEquals(Types.INTEGER, value.getSqlType());
        assertTrue(node.evaluateLiteral(rows((Object) null).get(0)).isNull());
        // a missing source row gives the function a null argument
        assertTrue(node.evaluateNullLiteral(new DataRow(false)).isNull());
    }

    @Test
    void rowValuesAreEqualByValueIgnoringCase() {
        RowValue a = rowValue("Ab", 1);
        RowValue b = rowValue("aB", 1L);
        // "Ab" and "aB" match ignoring case, and 1 and 1L match by value, so the hashes agree as
        // well. A different value, a different length or a plain string does not match.
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());
        assertNotEquals(a, rowValue("Ab", 2));
        assertNotEquals(a, rowValue("Ab"));
        assertNotEquals(a, "Ab");
        // A NULL in the second slot sorts below 1, so a compares greater.
        assertTrue(a.compareRows(rowValue("Ab", null), ctx) > 0);
    }

    private RowValue rowValue(Object... values) {
        RowValue row = new RowValue(ctx);
        for (Object v : values) row.addValue(new ResultValue(v));
        return row;
    }
}
