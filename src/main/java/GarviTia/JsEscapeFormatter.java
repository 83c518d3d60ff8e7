/*
 * Formatter that JavaScript-escapes a value into a single line, optionally padded with quotes
 * according to its first argument.
 */
package GarviTia;

public class JsEscapeFormatter extends FormatterBase implements Formatter {
   @Override
   public String getDescriptor() {
      return "<rsb:info title='[rss:attr | jsescape([padwithquotes])]' desc='Converts the value to a JavaScript-escaped, single-line string.'><ns prefix=String         name=http://www.vendor.example/formatters/string /><input name='padwithquotes' desc='Whether to pad quotes for the escaped value.' def='false' /><output desc='A JavaScript-escaped value.'/></rsb:info>";
   }

   @Override
   public String format(String value, String[] args) throws SqlException {
      boolean padWithQuotes = false;
      // Only a first argument equal to "true", ignoring case, turns padding on: "TRUE" enables it,
      // while "yes", "1" or no arguments leave it off.
      if (args != null && args.length > 0 && "true".equals(args[0].toLowerCase())) {
         padWithQuotes = true;
      }

      return StringUtils2.jsEscape(value, padWithQuotes);
   }
}
