/*
 * Keeps one locale's messages as a key-to-text map, filled either from Properties or by merging
 * other Messages. Each change builds a new map and then swaps it into the volatile field, so
 * readers get a whole map.
 */
package jetbrains.mps.internationalization.runtime;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * The messages of one locale by key. Messages built from other messages are built again from them
 * on reload.
 */
public class Messages {
  private final Locale locale;
  private final List<Messages> sources;
  private volatile Map<String, String> messages = new HashMap<String, String>();

  public Messages(Properties properties, Locale locale) {
    this.locale = locale;
    this.sources = null;
    for (String key : properties.stringPropertyNames()) {
      messages.put(key, properties.getProperty(key));
    }
  }

  public Messages(List<Messages> sources, Locale locale) {
    this.locale = locale;
    this.sources = sources;
    reload();
  }

  /**
   * On Messages built from sources, the next reload rebuilds from the sources alone and drops what
   * this added.
   */
  public void putAllMessages(Messages other) {
    Map<String, String> merged = new HashMap<String, String>(messages);
    merged.putAll(other.messages);
    messages = merged;
  }

  public void reload() {
    if (sources == null) {
      return;
    }
    Map<String, String> merged = new HashMap<String, String>();
    // Later sources win a shared key: with sources [A, B], B's text stays.
    for (Messages source : sources) {
      merged.putAll(source.messages);
    }
    messages = merged;
  }

  public String getMessage(String key) {
    return messages.get(key);
  }
}
