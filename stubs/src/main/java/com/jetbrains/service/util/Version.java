// Stand-in for the bundle platform's Version: a dotted product version ("2023.1.1234") that can be
// parsed and compared part by part.
package com.jetbrains.service.util;

import java.util.Arrays;

public final class Version implements Comparable<Version> {
  private final int[] parts;

  private Version(int[] parts) {
    this.parts = parts;
  }

  /**
   * Null when the text is null or not a dotted list of numbers.
   */
  public static Version parseVersion(String text) {
    if (text == null || !text.trim().matches("\\d+(\\.\\d+)*")) {
      return null;
    }
    String[] items = text.trim().split("\\.");
    int[] parts = new int[items.length];
    for (int i = 0; i < items.length; i++) {
      try {
        parts[i] = Integer.parseInt(items[i]);
      } catch (NumberFormatException e) {
        return null;
      }
    }
    return new Version(parts);
  }

  /**
   * The first two parts only; null when there are fewer than two.
   */
  public Version toMajorMinorVersion() {
    return parts.length < 2 ? null : new Version(Arrays.copyOf(parts, 2));
  }

  @Override
  public int compareTo(Version other) {
    for (int i = 0; i < Math.max(parts.length, other.parts.length); i++) {
      int a = i < parts.length ? parts[i] : 0;
      int b = i < other.parts.length ? other.parts[i] : 0;
      if (a != b) {
        return Integer.compare(a, b);
      }
    }
    return 0;
  }

  public boolean isLesser(Version other) {
    return compareTo(other) < 0;
  }

  public boolean isGreater(Version other) {
    return compareTo(other) > 0;
  }

  public boolean isGreaterOrEqual(Version other) {
    return compareTo(other) >= 0;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Version && compareTo((Version) o) == 0;
  }

  @Override
  public int hashCode() {
    int end = parts.length;
    while (end > 0 && parts[end - 1] == 0) {
      end--;
    }
    return Arrays.hashCode(Arrays.copyOf(parts, end));
  }

  @Override
  public String toString() {
    StringBuilder result = new StringBuilder();
    for (int part : parts) {
      result.append(result.length() == 0 ? "" : ".").append(part);
    }
    return result.toString();
  }
}
