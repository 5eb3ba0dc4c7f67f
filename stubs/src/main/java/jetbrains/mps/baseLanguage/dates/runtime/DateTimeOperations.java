// Stand-in for the language workbench's dates runtime's DateTimeOperations: a time in a zone, and printed by a format in a locale.
package jetbrains.mps.baseLanguage.dates.runtime;

import java.util.Locale;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormatter;

public final class DateTimeOperations {
  private DateTimeOperations() {
  }

  public static DateTime convert(long millis, DateTimeZone zone) {
    return new DateTime(millis, zone);
  }

  public static String print(DateTime time, DateTimeFormatter formatter, Locale locale) {
    return formatter.withLocale(locale).withZone(time.getZone()).print(time);
  }
}
