/*
 * Implements the ISNULL SQL function over string arguments, returning the first argument unless it
 * is missing and the second otherwise; getInfo supplies the function's description markup.
 */
package GarviTia;

public class IsNullFunction extends FunctionBase implements FunctionDefinition
{
    public IsNullFunction() {
    }

    /**
     * The flag is handed to the base class; nothing in this class reads it.
     */
    public IsNullFunction(boolean serverSide) {
        super(serverSide);
    }

    @Override
    public String getInfo() {
        return "<rsb:info title='ISNULL ( check_expression , replacement_value )' desc='Replaces null with the specified replacement value.'><ns prefix=SqlString         name=http://www.vendor.example/formatters/string /><input name='check_expression' desc='The expression to be checked for null.' required='true' /><input name='replacement_value' desc='The expression to be returned if check_expression is null.' required='true' /><output desc='Returns the value of check_expression if it is not null; otherwise, replacement_value is returned.'/></rsb:info>";
    }
    
    @Override
    public String evaluate(final String[] array) throws SqlException {
        if (array.length != 2) {
            throw ExceptionFactory2.create("isnull", "Two parameters are required.", new Object[0]);
        }
        // An empty string also counts as missing: ("", "x") returns "x", while ("a", "x") returns
        // "a".
        if (array[0] != null && array[0].length() > 0) {
            return array[0];
        }
        return array[1];
    }
}
