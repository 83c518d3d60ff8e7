/*
 * Formatter rsplit(delimiter, index) that splits an attribute value into tokens and returns one
 * token, counting from the right.
 */
package GarviTia;

public class SplitTokenFunction
extends FormatterBase
implements FunctionDefinition {
    @Override
    public String getInfo() {
        return "<rsb:info title='[rss:attr | rsplit(delimiter, integer_index)]' desc='Splits the string represented by the attribute value into tokens delimited with the first parameter and returns the token at the index specified by the second parameter; counts from the right.'><ns prefix=String         name=http://www.rssbus.com/formatters/string /><input name='delimiter' desc='The string used as a separator for splitting the string into tokens.' required='true' /><input name='index' desc='The index of the token requested where the first token is at index 1.' required='true' /><output desc='The requested token.'/></rsb:info>";
    }

    @Override
    public String apply(String attrVal, String[] args) throws SqlException {
        if (args.length < 2) {
            throw new SqlException(StringUtils2.nameOf(this), "You must set two paramters.");
        }
        // 1 is the fallback value given to toInt; an index of 0 or an empty value returns an empty
        // string.
        int pos = StringUtils2.toInt(args[1], 1);
        if (pos == 0 || StringUtils2.isNullOrEmpty(attrVal)) {
            return "";
        }
        // An empty delimiter falls back to a single space.
        String delimiter = StringUtils2.isNullOrEmpty(args[0]) ? " " : args[0];
        String[] tokens = StringUtils2.split(attrVal, false, delimiter);
        int len = tokens.length;
        int index = pos;
        // Positive positions count from the right, so for a,b,c split on a comma, 1 maps to array
        // index 2 (c) and 3 maps to 0 (a). Negative positions count from the left, so -1 gives a
        // and -3 gives c. Any position out of range returns an empty string.
        if (index >= 1 && index <= len) {
            index = len - index;
        } else if (index < 0 && len + index >= 0) {
            index = -1 - index;
        } else {
            return "";
        }
        return tokens[index];
    }
}
