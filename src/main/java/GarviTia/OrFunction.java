/*
 * Formatter that ORs its invocation target with its first argument, reading each as a boolean, and
 * returns "true" or "false" as text.
 */
package GarviTia;

public class OrFunction extends FormatterBase implements FunctionDefinition {
    @Override
    public String getDescription() {
        return "<rsb:info title='[rss:attr | or(value)]' desc='Returns the OR of two values.  The values provided on each side must be 1/0, yes/no or true/false.'><ns prefix=Math             name=http://www.vendor.example/formatters/math /><input name='value' desc='The boolean value to compare by.' required='true' /><output desc='The binary OR of the two inputs.'/></rsb:info>";
    }

    @Override
    public String evaluate(String invocationTarget, String[] args) throws SqlException {
        // Only args[0] is read and any further arguments are ignored; an empty array is rejected
        // before either value is parsed.
        if (args.length < 1) {
            throw new SqlException(StringUtils2.getFormatterName(this), "You must provide at least one parameter.");
        } else {
            // A target that reads as true settles the result at once; a target that fails to parse
            // counts as false, so the result falls to the argument.
            try {
                if (StringUtils2.toBoolean(invocationTarget, false)) {
                    return "true";
                }
            } catch (Exception e) {
            }

            try {
                // Example: target "no" and argument "yes" give "true"; an argument that cannot be
                // parsed gives "false" rather than an error.
                return StringUtils2.toBoolean(args[0], false) ? "true" : "false";
            } catch (Exception e) {
                return "false";
            }
        }
    }
}
