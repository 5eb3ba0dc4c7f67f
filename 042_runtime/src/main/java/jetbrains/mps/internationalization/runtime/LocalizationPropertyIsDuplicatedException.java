package jetbrains.mps.internationalization.runtime;

/**
 * A message key that stands more than once in the translations of one locale.
 */
public class LocalizationPropertyIsDuplicatedException extends RuntimeException {
  /**
   * Thrown by DuplicateAwareProperties when a key is put a second time.
   */
  public LocalizationPropertyIsDuplicatedException(String key) {
    super("Message key " + key + " is duplicated");
  }
}
