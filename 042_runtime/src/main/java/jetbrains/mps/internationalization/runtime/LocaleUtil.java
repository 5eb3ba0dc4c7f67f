package jetbrains.mps.internationalization.runtime;

import java.util.Locale;

/**
 * Holds the locale Localizer falls back to last, before showing the bare key.
 */
public class LocaleUtil {
  /**
   * The locale of the messages that ship with the application.
   */
  public static final Locale DEFAULT_LOCALE = Locale.ENGLISH;
}
