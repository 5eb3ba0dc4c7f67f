// Stand-in for the bundle platform's UrlUtil: joins and normalises URL paths.
package com.jetbrains.service.util;

public final class UrlUtil {
  private UrlUtil() {
  }

  /**
   * Joins two context paths with exactly one slash between them; the result starts with a slash.
   */
  public static String combineContexts(String first, String second) {
    String head = trimSlashes(first);
    String tail = trimSlashes(second);
    if (head.isEmpty()) {
      return "/" + tail;
    }
    return tail.isEmpty() ? "/" + head : "/" + head + "/" + tail;
  }

  public static String trimSlashes(String path) {
    String result = path == null ? "" : path;
    int start = 0;
    int end = result.length();
    while (start < end && result.charAt(start) == '/') {
      start++;
    }
    while (end > start && result.charAt(end - 1) == '/') {
      end--;
    }
    return result.substring(start, end);
  }
}
