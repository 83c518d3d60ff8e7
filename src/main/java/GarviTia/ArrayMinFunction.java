/*
 * Finds the smallest numeric value among the input strings for the arraymin() formatter and
 * returns it formatted as a double. getDescription supplies the info markup that describes the
 * call.
 */
package GarviTia;

public class ArrayMinFunction implements Formatter {
  @Override
  public String getDescription() {
    return "<rsb:info title='[rss:attr | arraymin()]' desc='" +
      "Returns the minimum value of the attribute array elements.'>" +
      "<ns prefix=String         name=http://www.formatters.example/formatters/string />" +
      "<output desc='A double value.'/>" +
      "</rsb:info>";
  }

  @Override
  public String evaluate(String input[], String args[]) throws SqlException {
    double result = 0;

    // The first element seeds the result, so an empty array returns the formatted 0. For example,
    // 3, -1.5, 2 gives -1.5.
    for (int index = 0; index < input.length; index++) {
      double current = StringUtils2.parseDouble(input[index], 0.0);

      if (index == 0) {
        result = current;
      } else {
        result = Math.min(result, current);
      }
    }

    return StringUtils2.formatDouble(result);
  }
}
