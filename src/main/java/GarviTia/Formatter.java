/*
 * Each default forwards to the next name of its chain, so an implementer that overrides one name
 * is reached from every name before it, but not from the ones after it. With nothing overridden,
 * evaluation ends in the SqlException of evaluateSin and information ends in null.
 */
package GarviTia;

/**
 * A formatter or a string-style function. Implementers override the one evaluation name and the
 * one information name they know; every other name reaches it through the default chains
 * format, apply, evaluate(value, args), evaluate(values, args), evaluate(params), evaluateSin and
 * getInfo, getDescription, getDescriptor, getDocumentation, getInfoXml, describe.
 */
public interface Formatter {
    default String format(String value, String[] args) throws SqlException {
        return apply(value, args);
    }

    default String apply(String value, String[] args) throws SqlException {
        return evaluate(value, args);
    }

    default String evaluate(String value, String[] args) throws SqlException {
        return evaluate(new String[] {value}, args);
    }

    /**
     * The attribute values come first, then the formatter arguments.
     */
    default String evaluate(String[] values, String[] args) throws SqlException {
        // A null array counts as empty. Example: values ["a"] and args ["b", "c"] give params
        // ["a", "b", "c"]; both null give an empty array.
        int count = values == null ? 0 : values.length;
        String[] params = new String[count + (args == null ? 0 : args.length)];
        for (int i = 0; i < params.length; i++) {
            params[i] = i < count ? values[i] : args[i - count];
        }
        return evaluate(params);
    }

    default String evaluate(String[] params) throws SqlException {
        return evaluateSin(params);
    }

    /**
     * The end of the evaluation chain; reaching it means no name along the chain was overridden.
     */
    default String evaluateSin(String[] params) throws SqlException {
        throw new SqlException(StringUtils2.getName(this), "The formatter has no evaluation.");
    }

    default String getInfo() {
        return getDescription();
    }

    default String getDescription() {
        return getDescriptor();
    }

    default String getDescriptor() {
        return getDocumentation();
    }

    default String getDocumentation() {
        return getInfoXml();
    }

    default String getInfoXml() {
        return describe();
    }

    default String describe() {
        return null;
    }
}
