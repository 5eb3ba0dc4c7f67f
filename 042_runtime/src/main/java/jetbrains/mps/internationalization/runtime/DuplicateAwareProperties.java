package jetbrains.mps.internationalization.runtime;

import java.util.Properties;

/**
 * Properties that refuse a key loaded twice, from one file or from several files loaded into it.
 */
public class DuplicateAwareProperties extends Properties {
  @Override
  public synchronized Object put(Object key, Object value) {
    // Properties.load and setProperty both go through put, so a key repeated within one file
    // throws too.
    if (containsKey(key)) {
      throw new LocalizationPropertyIsDuplicatedException(String.valueOf(key));
    }
    return super.put(key, value);
  }
}
