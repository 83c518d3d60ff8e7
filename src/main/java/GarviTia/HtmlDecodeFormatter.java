/*
 * Formatter that HTML-decodes a value; null or empty input yields an empty string without reaching
 * the decoder.
 */
package GarviTia;

public class HtmlDecodeFormatter extends FormatterBase implements Formatter {
   @Override
   public String getDescriptor() {
      // Self-describing metadata markup returned verbatim, documenting the syntax, namespace and
      // output of this formatter.
      return "<rsb:info title = '[rss:attr | htmldecode()]' desc='Converts the attribute value to an HTML-decoded string.'><ns prefix=HTML             name=http://www.vendor.example/formatters/html /><output desc='The result of HTML decoding.'/></rsb:info>";
   }

   @Override
   public String format(String value, String[] args) throws SqlException {
      return StringUtils2.isNullOrEmpty(value) ? "" : StringUtils2.htmlDecode(value);
   }
}
