/*
 * Holds the metadata the engine asks a function for and links the IFunction and Formatter sides.
 * evaluate(context, args) converts each argument to a string and continues down Formatter's
 * evaluation chain, so a subclass that overrides neither it nor a name on that chain ends in
 * evaluateSin's SqlException. The name is resolved once and cached, and the validate and check
 * methods all share one argument-count test.
 */
package GarviTia;

import cdata.sql.FunctionEvaluationContext;
import cdata.sql.IFunction;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base of the SQL functions: the name, the return type (a java.sql.Types code, -99 when it
 * follows the arguments), the accepted argument count and the server-side and aggregate flags.
 * A function written in string style overrides evaluate(String[]); evaluate(context, args)
 * hands it the arguments as strings.
 */
public abstract class FunctionBase implements IFunction, Formatter {
    /**
     * Takes the first word after title = ' in the information text, allowing spaces around = and
     * after the quote.
     */
    private static final Pattern INFO_TITLE = Pattern.compile("title\\s*=\\s*'\\s*(\\w+)");

    protected ValueConverter converter = ValueConverter.INSTANCE;
    protected ValueConverter values = ValueConverter.INSTANCE;
    protected String name;
    protected int returnType = -99;
    protected int minArgs = 0;
    /**
     * With the default bounds 0 and Integer.MAX_VALUE any argument count passes.
     */
    protected int maxArgs = Integer.MAX_VALUE;
    protected boolean serverSide;
    protected boolean aggregate;

    protected FunctionBase() {
    }

    protected FunctionBase(boolean serverSide) {
        this.serverSide = serverSide;
    }

    protected FunctionBase(String name, int returnType, int minArgs, int maxArgs) {
        this.name = name;
        this.returnType = returnType;
        this.minArgs = minArgs;
        this.maxArgs = maxArgs;
    }

    /**
     * A string-style function takes its name from the title of its information, so
     * "LEN(string_expression)" names LEN.
     */
    @Override
    public String getName() {
        if (name == null) {
            String info = getInfo();
            // Example: title = 'len(string_expression)' gives LEN, since the word stops at the
            // bracket. Without a match, such as with null information, the name falls back to
            // StringUtils2.getName upper-cased.
            Matcher m = INFO_TITLE.matcher(info == null ? "" : info);
            name = m.find() ? m.group(1).toUpperCase() : StringUtils2.getName(this).toUpperCase();
        }
        return name;
    }

    @Override
    public boolean isServerSideFunction() {
        return serverSide;
    }

    @Override
    public boolean isAggregateFunction() {
        return aggregate;
    }

    @Override
    public int getReturnDataType() {
        return returnType;
    }

    @Override
    public Object evaluate(FunctionEvaluationContext context, Object[] args) throws Exception {
        String[] params = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            params[i] = ValueConverter.getValueAsString(args[i], null);
        }
        return evaluate(params);
    }

    protected void validateArgs(Object[] args) throws SqlException {
        int count = args == null ? 0 : args.length;
        // Example: minArgs 1, maxArgs 2 and 3 arguments give "takes 1 to 2 arguments, not 3.";
        // equal bounds print one number. A null array counts as 0 arguments.
        if (count < minArgs || count > maxArgs) {
            throw new SqlException(getName(), "The function " + getName() + " takes "
                + (minArgs == maxArgs ? "" + minArgs : minArgs + " to " + maxArgs)
                + " arguments, not " + count + ".");
        }
    }

    protected void validateArguments(Object[] args) throws SqlException {
        validateArgs(args);
    }

    protected void checkArguments(Object[] args) throws SqlException {
        validateArgs(args);
    }

    protected void checkArgumentCount(Object[] args) throws SqlException {
        validateArgs(args);
    }

    protected void checkParameters(Object[] args) throws SqlException {
        validateArgs(args);
    }

    protected boolean isNull(Object value) {
        return value == null;
    }

    /**
     * NaN and the infinities have no SQL value and give null.
     */
    protected Object toResult(double value) {
        return Double.isNaN(value) || Double.isInfinite(value) ? null : Double.valueOf(value);
    }
}
