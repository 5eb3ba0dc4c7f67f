package jetbrains.mps.internationalization.runtime;

import jetbrains.springframework.configuration.runtime.ServiceLocator;

/**
 * A message of the application's messages by its key, with its parameters, to be shown in the locale of whoever reads it.
 */
public class LocalizationObject {
  private final String key;
  private final Object[] parameters;

  public LocalizationObject(String key, Object... parameters) {
    this.key = key;
    this.parameters = parameters;
  }

  /** The message in the reader's locale, from the application's "localizer". */
  public String getMessage() {
    // The bean is looked up on every call, so the text follows the locale current when getMessage
    // or toString runs.
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg(key, parameters);
  }

  @Override
  public String toString() {
    return getMessage();
  }
}
