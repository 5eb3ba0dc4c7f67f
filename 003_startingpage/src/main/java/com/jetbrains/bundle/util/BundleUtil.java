package com.jetbrains.bundle.util;

import java.net.URI;

import javax.servlet.http.HttpServletRequest;

public final class BundleUtil {
  private BundleUtil() {
  }

  /**
   * A service URL given as a path is made absolute against the URL the client used for this
   * request, so that the link works from the client's side; an absolute URL is kept.
   */
  public static String resolveServiceUrlForClient(HttpServletRequest request, String serviceUrl) {
    if (serviceUrl == null) {
      return null;
    }
    return URI.create(request.getRequestURL().toString()).resolve(serviceUrl).toString();
  }
}
