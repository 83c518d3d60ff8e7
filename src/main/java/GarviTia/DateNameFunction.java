/*
 * Implements the SQL DATENAME function and returns one named part of a date as a string. The first
 * argument is a date-part name or abbreviation, matched without regard to case through a static
 * lookup table. The second argument is parsed into an RsbDateTime. A switch on the matched code
 * then picks the part. Month and weekday are formatted as names through patterns, and most other
 * parts come back as decimal strings.
 */
package GarviTia;

import cdata.sql.FunctionEvaluationContext;

import java.util.Calendar;
import java.util.Hashtable;

public class DateNameFunction extends SqlFunction {
  private static final int YEAR = 0;
  private static final int QUARTER = 1;
  private static final int MONTH = 2;
  private static final int DAY_OF_YEAR = 3;
  private static final int DAY = 4;
  private static final int WEEK = 5;
  private static final int WEEKDAY = 6;
  private static final int HOUR = 7;
  private static final int MINUTE = 8;
  private static final int SECOND = 9;
  private static final int MILLISECOND = 10;
  private static final int MICROSECOND = 11;
  private static final int NANOSECOND = 12;
  private static final int TZOFFSET = 13;
  
  public DateNameFunction() {
    super("DATENAME", 12, 2, 2);
  }
  
  /**
   * Keys are stored lowercase and several aliases share one code. For example "yy", "yyyy" and
   * "year" all map to YEAR, and "YY" also matches because the input is lowercased before lookup.
   */
  private static Hashtable datePartCodes = new Hashtable();
  
  static {
    datePartCodes.put("year", YEAR);
    datePartCodes.put("yy", YEAR);
    datePartCodes.put("yyyy", YEAR);
    datePartCodes.put("quarter", QUARTER);
    datePartCodes.put("qq", QUARTER);
    datePartCodes.put("q", QUARTER);
    datePartCodes.put("month", MONTH);
    datePartCodes.put("mm", MONTH);
    datePartCodes.put("m", MONTH);
    datePartCodes.put("dayofyear", DAY_OF_YEAR);
    datePartCodes.put("dy", DAY_OF_YEAR);
    datePartCodes.put("y", DAY_OF_YEAR);
    datePartCodes.put("day", DAY);
    datePartCodes.put("dd", DAY);
    datePartCodes.put("d", DAY);
    datePartCodes.put("week", WEEK);
    datePartCodes.put("wk", WEEK);
    datePartCodes.put("ww", WEEK);
    datePartCodes.put("weekday", WEEKDAY);
    datePartCodes.put("dw", WEEKDAY);
    datePartCodes.put("hour", HOUR);
    datePartCodes.put("hh", HOUR);
    datePartCodes.put("minute", MINUTE);
    datePartCodes.put("mi", MINUTE);
    datePartCodes.put("n", MINUTE);
    datePartCodes.put("second", SECOND);
    datePartCodes.put("ss", SECOND);
    datePartCodes.put("s", SECOND);
    datePartCodes.put("millisecond", MILLISECOND);
    datePartCodes.put("ms", MILLISECOND);
    datePartCodes.put("microsecond", MICROSECOND);
    datePartCodes.put("mcs", MICROSECOND);
    datePartCodes.put("nanosecond", NANOSECOND);
    datePartCodes.put("ns", NANOSECOND);
    datePartCodes.put("tzoffset", TZOFFSET);
    datePartCodes.put("tz", TZOFFSET);
  }
  
  public Object evaluate(FunctionEvaluationContext ctx, Object[] args) throws Exception {
    validateArguments(args);
    // A null or empty date part is an error, while a null date only yields a null result.
    if(isNull(args[0]) || converter.getValueAsString(args[0], null).length() == 0)
      throw ErrorFactory.create("Function", ErrorFactory.message("The date part cannot be null."), new Object[0]);
    if(isNull(args[1]))
      return null;

    String date = converter.getValueAsString(args[1], null);
    RsbDateTime dateTime = converter.getValueAsRSBDateTime(date, null);
    // A date part that is missing from the table leaves code at -1, which falls to the default
    // branch and raises "Invalid date-part string."
    int code = -1;
    if(datePartCodes.containsKey(converter.getValueAsString(args[0], null).toLowerCase()))
    	code = (Integer)datePartCodes.get(converter.getValueAsString(args[0], null).toLowerCase());
    switch(code) {
    case YEAR:
      return dateTime.getYear() + "";
    case QUARTER:
      // With months numbered from 1, August (8) gives (8-1)/3 = 2, plus 1 = quarter 3. December
      // gives 11/3 = 3, plus 1 = 4.
      return (((dateTime.getMonth() - 1) / 3) + 1) + "";
    case MONTH:
      return dateTime.format("MMMM");
    case DAY_OF_YEAR:
      return dateTime.getDayOfYear() + "";
    case DAY:
      return dateTime.getDayOfMonth() + "";
    case WEEK:
      // The week number comes from a default-locale, default-time-zone Calendar forced to start
      // weeks on Sunday. Its rule for the first week of the year still comes from the locale.
      Calendar cal = Calendar.getInstance();
      cal.setFirstDayOfWeek(Calendar.SUNDAY);
      cal.setTime(dateTime.toDate());
      return cal.get(Calendar.WEEK_OF_YEAR) + "";
    case WEEKDAY:
      return dateTime.format("dddd");
    case HOUR:
      return dateTime.getHour() + "";
    case MINUTE:
      return dateTime.getMinute() + "";
    case SECOND:
      return dateTime.getSecond() + "";
    case MILLISECOND:
      return dateTime.getMillisecond() + "";
    case MICROSECOND:
      return dateTime.format("ffffff");
    case TZOFFSET:
      // TZOFFSET is recognised as a date part but is always rejected.
      throw ErrorFactory.create("Function", ErrorFactory.message("TZoffset is not yet supported."), new Object[0]);
    case NANOSECOND:
      // The nanosecond pattern differs from the microsecond one: it uses seven "f" characters
      // followed by "00".
      return dateTime.format("fffffff00");
    default:
      throw ErrorFactory.create("Function", ErrorFactory.message("Invalid date-part string."), new Object[0]);
    }
  }
  
}
