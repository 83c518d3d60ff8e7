/*
 * Reads the cache option names for a statement and records whether ConvertDates is among them.
 */
package GarviTia;

import cdata.sql.DbOptions;
import java.util.Locale;
import java.util.Map;

/**
 * The cache options of a connection's settings (its connection properties): the comma-separated
 * names the statement gives, else those of the PreferredCacheOptions option, else the defaults.
 */
public final class OptionsHelper {
  /** Date bounds go to the source as UTC: the options name ConvertDates. */
  public boolean convertDates;

  public static OptionsHelper get(Map<String, Object> settings, String options, String defaults) {
    // Any non-null options text wins, even one without ConvertDates. Settings keys are lower case,
    // built with Locale.ROOT so the key never changes with the default locale.
    Object names = options != null ? options : settings.getOrDefault(DbOptions.PreferredCacheOptions.name().toLowerCase(Locale.ROOT), defaults);
    OptionsHelper helper = new OptionsHelper();
    // No names at all give false.
    helper.convertDates = names != null && StringUtils2.contains(StringUtils2.split(names.toString(), true, ","), "ConvertDates");
    return helper;
  }
}
