// Stand-in for the bundle platform's UrlUtil: joins and normalises URL paths.
package com.jetbrains.service.util;

import java.net.URL;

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

  /**
   * Joins a URL (or a path) and a path with exactly one slash between them; an empty part is left
   * out.
   */
  public static String combineUrls(String first, String second) {
    String head = first == null ? "" : first;
    String tail = second == null ? "" : second;
    if (head.isEmpty()) {
      return tail;
    }
    if (tail.isEmpty()) {
      return head;
    }
    return ensureEndsWithSlash(head) + ensureStartsWithoutSlash(tail);
  }

  public static String ensureEndsWithSlash(String path) {
    return path.endsWith("/") ? path : path + "/";
  }

  public static String ensureStartsWithoutSlash(String path) {
    String result = path;
    while (result.startsWith("/")) {
      result = result.substring(1);
    }
    return result;
  }

  public static boolean isSecuredUrl(String url) {
    return url != null && url.trim().toLowerCase().startsWith("https:");
  }

  /**
   * The port the URL names, else the default port of its scheme.
   */
  public static int getPort(URL url) {
    return url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
  }

  /**
   * Whether the context path starts with the other one as whole path segments: "a/b" starts with
   * "a" but "ab" does not.
   */
  public static boolean isContextStartedWith(String context, String prefix) {
    String path = trimSlashes(context);
    String start = trimSlashes(prefix);
    return start.isEmpty() || path.equals(start) || path.startsWith(start + "/");
  }
}
