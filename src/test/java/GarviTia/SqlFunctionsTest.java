/*
 * Calls SQL function objects directly with argument arrays and checks their results, types and
 * errors, including the string-based formatter family and its info text. It then builds
 * FunctionRegistry instances from a proxy ProviderConfig and checks which implementation lookup
 * returns under each precedence setting. Finally it adds user functions with the static
 * registerGlobal and the per-instance register. A registry built after registerGlobal finds the
 * global function, so that state is not tied to one registry.
 */
package GarviTia;

import cdata.sql.DbOptions;
import cdata.sql.IFunction;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;

import static org.junit.jupiter.api.Assertions.*;

class SqlFunctionsTest {
    /**
     * A null first argument is passed to evaluate, so these checks only cover results that come
     * from the argument array alone.
     */
    private static Object eval(IFunction f, Object... args) throws Exception {
        return f.evaluate(null, args);
    }

    /**
     * Casts the result to RsbDateTime and joins year, month and day without zero padding, so 29
     * February 2024 reads "2024-2-29". Any other result type fails with ClassCastException.
     */
    private static String date(Object value) {
        RsbDateTime d = (RsbDateTime) value;
        return d.getYear() + "-" + d.getMonth() + "-" + d.getDay();
    }

    @Test
    void modKeepsTheWidestType() throws Exception {
        // The result takes the widest operand type: double with int gives 1.5, float with int
        // gives 1.0f, and int with long gives 1L. Two shorts come back as Integer, not Short. The
        // sign follows the dividend, so -7 mod 3 is -1. A null operand gives null, and a single
        // argument throws SqlException.
        ModFunction mod = new ModFunction();
        assertEquals(1.5, eval(mod, 7.5, 2));
        assertEquals(1.0f, eval(mod, 7f, 3));
        assertEquals(1L, eval(mod, 7, 3L));
        assertEquals(Integer.valueOf(1), eval(mod, (short) 7, (short) 3));
        assertEquals(Integer.valueOf(-1), eval(mod, -7, 3));
        assertNull(eval(mod, null, 3));
        assertThrows(SqlException.class, () -> eval(mod, 1));
    }

    @Test
    void logUsesTheBaseWhenGiven() throws Exception {
        // With two arguments the second is the base, so log of 8 in base 2 is 3. With one argument
        // e gives 1, which is the natural log.
        assertEquals(3.0, (Double) eval(new LogFunction(), 8, 2), 1e-12);
        assertEquals(1.0, (Double) eval(new LogFunction(), Math.E), 1e-12);
        // The cast makes args a one-element array holding null rather than a null array.
        assertNull(eval(new LogFunction(), (Object) null));
    }

    @Test
    void dateNameParts() throws Exception {
        // Part names match without regard to case and accept abbreviations such as "DW", "qq" and
        // "mi". Results are always strings. Day 75 is 31 + 29 + 15, because 2024 is a leap year. A
        // null date gives null, while tzoffset, an unknown part or a null part throws.
        DateNameFunction f = new DateNameFunction();
        String d = "2024-03-15 10:20:30";
        assertEquals("March", eval(f, "month", d));
        assertEquals("Friday", eval(f, "DW", d));
        assertEquals("1", eval(f, "qq", d));
        assertEquals("75", eval(f, "dayofyear", d));
        assertEquals("20", eval(f, "mi", d));
        assertNull(eval(f, "year", null));
        assertThrows(Exception.class, () -> eval(f, "tzoffset", d));
        assertThrows(Exception.class, () -> eval(f, "fortnight", d));
        assertThrows(Exception.class, () -> eval(f, null, d));
    }

    @Test
    void formatDatesAndNumbers() throws Exception {
        // With three arguments the second is the input's date pattern and the third the output
        // pattern. Numbers follow the #,##0.00 style. A string that is neither a date nor a number
        // comes back unchanged.
        FormatFunction f = new FormatFunction();
        assertEquals("2024/03/15", eval(f, "2024-03-15", "yyyy/MM/dd"));
        assertEquals("15.03.2024", eval(f, "15/03/2024", "dd/MM/yyyy", "dd.MM.yyyy"));
        assertEquals("1,234.50", eval(f, 1234.5, "#,##0.00"));
        assertEquals("abc", eval(f, "abc", "0.0"));
        assertNull(eval(f, null, "0"));
    }

    @Test
    void stringSearches() throws Exception {
        // Indexes are zero-based: the first "l" is at 2, and starting at 3 finds the second "l" at
        // 3. A miss gives -1 and a null source gives null.
        IndexOfFunction indexOf = new IndexOfFunction();
        assertEquals(2, eval(indexOf, "hello", "l"));
        assertEquals(3, eval(indexOf, "hello", "l", 3));
        assertEquals(-1, eval(indexOf, "hello", "z"));
        assertNull(eval(indexOf, null, "z"));
        // Contains returns int 1 or 0 and matches case-sensitively. A null source gives 0, but a
        // null search string throws.
        ContainsFunction contains = new ContainsFunction();
        assertEquals(1, eval(contains, "abc", "b"));
        assertEquals(0, eval(contains, "abc", "B"));
        assertEquals(0, eval(contains, null, "b"));
        assertThrows(Exception.class, () -> eval(contains, "abc", null));
        // EndsWith ignores case, and a null on either side gives 0 instead of throwing.
        EndsWithFunction endsWith = new EndsWithFunction();
        assertEquals(1, eval(endsWith, "abc", "BC"));
        assertEquals(0, eval(endsWith, null, "c"));
        assertEquals(0, eval(endsWith, "abc", null));
    }

    @Test
    void monthAndWeekEnds() throws Exception {
        // A second argument moves the month: 31 January plus 1 gives the last day of February, the
        // 29th.
        assertEquals("2024-2-29", date(eval(new LastDayOfMonthFunction(), "2024-02-10")));
        assertEquals("2024-2-29", date(eval(new LastDayOfMonthFunction(), "2024-01-31", 1)));
        // Wednesday 13 March maps to Saturday the 16th. An extra argument of 1 applied to Saturday
        // the 16th moves to the 23rd.
        assertEquals("2024-3-16", date(eval(new WeekDateFunction(), "2024-03-13 08:00:00")));
        assertEquals("2024-3-23", date(eval(new WeekDateFunction(), "2024-03-16", 1)));
        // Cast to VARCHAR writes the date zero-padded with a 00:00:00 time, unlike the date
        // helper.
        assertEquals("2024-02-29 00:00:00", eval(new CastFunction(), eval(new LastDayOfMonthFunction(), "2024-02-10"), "VARCHAR(30)"));
        DayOfWeekFunction dow = new DayOfWeekFunction();
        // Sunday 17 March is 1 and Saturday the 16th is 7.
        assertEquals(1, eval(dow, "2024-03-17"));
        assertEquals(7, eval(dow, "2024-03-16"));
        assertNull(eval(dow, (Object) null));
    }

    @Test
    void stringStyleFunctionsThroughTheAdapter() throws Exception {
        IsNullFunction isNull = new IsNullFunction();
        // IsNull treats an empty string like null. It always returns a string, so the integer 5
        // comes back as "5". Fewer than two arguments throws SqlException.
        assertEquals("b", eval(isNull, null, "b"));
        assertEquals("b", eval(isNull, "", "b"));
        assertEquals("5", eval(isNull, 5, "b"));
        assertThrows(SqlException.class, () -> eval(isNull, "a"));
        assertEquals("3", eval(new LengthFunction2(), "abc"));
        assertEquals("cba", eval(new ReverseFunction(), "abc"));
        assertEquals(String.valueOf(Math.PI), eval(new RadiansFunction(), 180));
        // A non-numeric argument gives FileSystemException for Radians but SqlException for Sin.
        assertThrows(FileSystemException.class, () -> eval(new RadiansFunction(), "x"));
        assertEquals("0.0", eval(new SinFunction(), 0));
        assertThrows(SqlException.class, () -> eval(new SinFunction(), "x"));
        // LengthFunction2 reports LEN and PiFunction3 reports PI.
        assertEquals("ISNULL LEN REVERSE RADIANS SIN PI", String.join(" ", isNull.getName(),
            new LengthFunction2().getName(), new ReverseFunction().getName(), new RadiansFunction().getName(),
            new SinFunction().getName(), new PiFunction3().getName()));
    }

    @Test
    void formatterChainReachesEachFormatter() throws Exception {
        String[] none = new String[0];
        // ArrayMin takes its values as a String array through evaluate. The other checks use
        // format(value, params), where every parameter is a string.
        assertEquals("1", new ArrayMinFunction().evaluate(new String[] {"3", "1", "2"}, none));
        assertEquals("2.5", new ArrayMedianFunction().format("2.5", none));
        assertEquals("true", new IsAlphanumericFunction().format("ab1", none));
        // With params yes and no, a value that is not alphanumeric gives the second parameter.
        assertEquals("no", new IsAlphanumericFunction().format("a-b", new String[] {"yes", "no"}));
        assertEquals("true", new OrFunction().format("false", new String[] {"yes"}));
        assertEquals("c", new SplitTokenFunction().format("a,b,c", new String[] {",", "1"}));
        assertEquals("4", new SqrtFunction().format("16", none));
        assertEquals("<a & b>", new HtmlDecodeFormatter().format("&lt;a &amp; b&gt;", none));
        assertEquals("\"it\\'s\"", new JsEscapeFormatter().format("it's", new String[] {"TRUE"}));
        assertEquals("java", new PlatformFunction().format(null, none));
        // The expected year is read from RsbDateTime.now() separately from the call that formats
        // it.
        assertEquals(String.valueOf(RsbDateTime.now().getYear()), new SystemDateTimeFunction().format(null, new String[] {"yyyy"}));
        assertEquals("0.0", new SinFunction().format("0", none));
        Formatter[] all = {new ArrayMinFunction(), new ArrayMedianFunction(), new IsAlphanumericFunction(),
            new OrFunction(), new SplitTokenFunction(), new SqrtFunction(), new HtmlDecodeFormatter(),
            new JsEscapeFormatter(), new PlatformFunction(), new SystemDateTimeFunction(), new SinFunction(),
            new SysDateTimeInfo(), new PiFunction3(), new LengthFunction2()};
        for (Formatter f : all) {
            // Every formatter's info text must start with "<rsb:info". The class's simple name is
            // the failure message, so a failure shows which formatter broke.
            assertTrue(f.getInfo().startsWith("<rsb:info"), f.getClass().getSimpleName());
        }
    }

    /**
     * The proxy answers getString with the given precedence only for SourceResolvesFunctions, and
     * with its default args[1] for every other key. It lists upper and MOD as server-side
     * functions through getStringArray and returns the default for getBoolean. Any other method
     * returns null. init() must run before lookup.
     */
    private static FunctionRegistry registry(String precedence) {
        ProviderConfig config = (ProviderConfig) Proxy.newProxyInstance(ProviderConfig.class.getClassLoader(),
            new Class<?>[] {ProviderConfig.class}, (proxy, method, args) -> {
                switch (method.getName()) {
                    case "getString": return DbOptions.SourceResolvesFunctions.equals(args[0]) ? precedence : args[1];
                    case "getStringArray": return DbOptions.ServerSideFunctions.equals(args[0]) ? new String[] {"upper", "MOD"} : args[1];
                    case "getBoolean": return args[1];
                    default: return null;
                }
            });
        FunctionRegistry registry = new FunctionRegistry(config);
        registry.init();
        return registry;
    }

    @Test
    void lookupModesFollowThePrecedence() {
        FunctionRegistry without = registry("WithoutPrecedence");
        // Under WithoutPrecedence names match in any case. The same name gives a ModFunction, null
        // or a GenericFunction depending on the numeric argument and on whether it is in the
        // server-side list.
        assertTrue(without.lookup("mod", 1, null) instanceof ModFunction);
        assertNull(without.lookup("UPPER", 1, null));
        assertTrue(without.lookup("Upper", 2, null) instanceof GenericFunction);
        assertNull(without.lookup("nosuch", 2, null));
        assertTrue(without.lookup("MOD", 0, null) instanceof ModFunction);
        assertTrue(without.lookup("upper", 0, null).isServerSideFunction());
        // FullFunction returns a GenericFunction even for MOD, and builds one for an unknown name,
        // keeping that name.
        assertTrue(registry("FullFunction").lookup("MOD", 0, null) instanceof GenericFunction);
        assertEquals("nosuch", registry("FullFunction").lookup("nosuch", 2, null).getName());
        FunctionRegistry disable = registry("Disable");
        // Disable keeps the built-in MOD but returns null for the server-side UPPER.
        assertTrue(disable.lookup("MOD", 0, null) instanceof ModFunction);
        assertNull(disable.lookup("UPPER", 0, null));
        FunctionRegistry unregistered = registry("UnregisteredFunction");
        // UnregisteredFunction builds a GenericFunction for an unknown name but returns null for
        // the built-in LOG with argument 2.
        assertTrue(unregistered.lookup("nosuch", 2, null) instanceof GenericFunction);
        assertNull(unregistered.lookup("LOG", 2, null));
    }

    /**
     * Sets the name and serverSide fields that CustomFunction reads. evaluate repeats the first
     * parameter, so it needs at least one.
     */
    static class Twice extends CustomFunction {
        Twice(String name, boolean serverSide) {
            this.name = name;
            this.serverSide = serverSide;
        }

        @Override
        public String evaluate(String[] params) {
            return params[0] + params[0];
        }
    }

    @Test
    void registrationOfUserFunctions() throws Exception {
        FunctionRegistry.registerGlobal(new Twice("twice", false));
        FunctionRegistry.registerGlobal(new Twice("remote_twice", true));
        FunctionRegistry registry = registry("WithoutPrecedence");
        // The global name is found in upper case, and evaluation goes through the same IFunction
        // evaluate as the built-ins.
        assertEquals("abab", eval(registry.lookup("TWICE", 1, null), "ab"));
        assertTrue(registry.lookup("remote_twice", 2, null) instanceof Twice);
        // A name that differs from a global one only in case is rejected with FileSystemException.
        // The same holds for two names added with register, as with thrice and THRICE.
        assertThrows(FileSystemException.class, () -> registry.register(new Twice("Twice", false)));
        registry.register(new Twice("thrice", false));
        assertTrue(registry.lookup("THRICE", 1, null) instanceof Twice);
        assertThrows(FileSystemException.class, () -> registry.register(new Twice("THRICE", false)));
    }
}
