/*
 * Formatter that reports whether an attribute value consists only of letters and digits. It
 * returns caller-supplied text for the yes and no cases when those arguments are given.
 */
package GarviTia;

public class IsAlphanumericFunction extends FormatterBase implements Formatter {

  public String getDescription() {
    return "<rsb:info title='[rss:attr | " + StringUtils2.getName(this) + "([ifalphanum][, ifnotalphanum]) ]' desc='Returns true (or ifalphanum) if all characters in the attribute value are alphanumeric and there is at least one character, false (or ifnotalphanum) otherwise.'>"
      +"<ns prefix=String         name=http://www.rssbus.com/formatters/string />"
      +"<input name='ifalphanum' desc='The optional value returned if the attribute value contains only alphabetic or numeric characters.' default= 'true' /><input name='ifnotalphanum' desc='The optional value returned if the attribute value contains nonalphabetic or nonnumeric characters.' default= 'false' /><output desc='The string true/false or ifalphanum/ifnotalphanum as described.'/></rsb:info>";
  }

  public String evaluate(String value, String[] args) throws SqlException {
  	// Without arguments the results are the strings "true" and "false". The second argument is
  	// only read when at least two are passed.
  	String alphaNumericValue = (args != null && args.length > 0 ? args[0] : "true");
  	String notAlphaNumericValue = (args != null && args.length > 1 ? args[1] : "false");
    // Null or empty input counts as not alphanumeric, since at least one character is required.
    if (StringUtils2.isEmpty(value)) return notAlphaNumericValue;
    for(int i = 0; i < value.length(); i++) {
      // Character.isLetterOrDigit accepts Unicode letters and digits, so "é1" passes while "a b"
      // fails at the space.
      if(!Character.isLetterOrDigit(value.charAt(i))) return notAlphaNumericValue;
    }
  	return alphaNumericValue;
  }

}
