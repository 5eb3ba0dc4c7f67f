// Stand-in for the bundle platform's ConfiguratorUtils: reads, writes and merges properties files.
package com.jetbrains.service.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Collections;
import java.util.Properties;

public final class ConfiguratorUtils {
  private ConfiguratorUtils() {
  }

  /**
   * An empty set when the file does not exist.
   */
  public static Properties loadPropertiesFile(File file) {
    Properties properties = new Properties();
    if (file.exists()) {
      try (InputStream in = Files.newInputStream(file.toPath())) {
        properties.load(in);
      } catch (IOException e) {
        throw new UncheckedIOException("Cannot read " + file, e);
      }
    }
    return properties;
  }

  public static void savePropertiesFile(File file, Properties properties) {
    savePropertiesFile(file, properties, null);
  }

  public static void savePropertiesFile(File file, Properties properties, String comment) {
    try {
      if (file.getAbsoluteFile().getParentFile() != null) {
        Files.createDirectories(file.getAbsoluteFile().getParentFile().toPath());
      }
      try (OutputStream out = Files.newOutputStream(file.toPath())) {
        properties.store(out, comment == null || comment.isEmpty() ? null : comment);
      }
    } catch (IOException e) {
      throw new UncheckedIOException("Cannot write " + file, e);
    }
  }

  public static void copyProperties(Properties from, Properties to) {
    copyProperties(from, to, Collections.<String>emptyList());
  }

  /**
   * Copies every entry except the keys excluded, overwriting what the target holds.
   */
  public static void copyProperties(Properties from, Properties to, Collection<String> excluded) {
    for (String name : from.stringPropertyNames()) {
      if (excluded == null || !excluded.contains(name)) {
        to.setProperty(name, from.getProperty(name));
      }
    }
  }
}
