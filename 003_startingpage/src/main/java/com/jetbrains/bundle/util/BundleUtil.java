package com.jetbrains.bundle.util;

import java.io.IOException;
import java.net.URI;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;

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

  /**
   * Whether the folder holds an entity store database: its log files end in ".xd".
   */
  public static boolean isExodusDatabase(Path dir) {
    // A missing path or a plain file is never a database.
    if (!Files.isDirectory(dir)) {
      return false;
    }
    try (DirectoryStream<Path> files = Files.newDirectoryStream(dir, "*.xd")) {
      return files.iterator().hasNext();
    } catch (IOException e) {
      // A folder that cannot be listed counts as no database rather than an error.
      return false;
    }
  }
}
