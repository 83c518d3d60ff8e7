/*
 * Implements the SQL function PI(), which takes no arguments and returns pi as text; the
 * description string records this signature and a double result.
 */
package GarviTia;

public class PiFunction3 extends FunctionBase implements FunctionDefinition {

    @Override
    public String getDescription() {
        return "<rsb:info title='PI ( )' desc='Returns the constant value of pi.'><ns prefix=SqlMath        name=http://www.formatters.example/formatters/string /><output desc='The constant value of pi.' xs:type='double'/></rsb:info>";
    }

    @Override
    public String evaluate(String[] parameterValues) throws SqlException {
        // Any argument at all is rejected with an SqlException, not ignored.
        if (parameterValues.length != 0)
            throw ExceptionFactory2.create("LOG", "No parameters are accepted.");
        return "3.141592653589793";
    }

}
