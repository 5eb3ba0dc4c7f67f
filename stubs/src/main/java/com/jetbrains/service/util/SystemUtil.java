// Stand-in for the bundle platform's SystemUtil: operating system and folder checks.
package com.jetbrains.service.util;

import java.io.File;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

public final class SystemUtil {
  private SystemUtil() {
  }

  public static boolean isWindows() {
    return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
  }

  /**
   * Null when the folder (or, if it does not exist yet, its nearest existing parent) takes a new
   * file; otherwise the reason it does not.
   */
  public static String checkFolderIsWritable(File folder) {
    File existing = folder.getAbsoluteFile();
    while (existing != null && !existing.exists()) {
      existing = existing.getParentFile();
    }
    if (existing == null || !existing.isDirectory()) {
      return "Not a directory: " + folder;
    }
    try {
      File probe = File.createTempFile("write-check", ".tmp", existing);
      Files.delete(probe.toPath());
      return null;
    } catch (IOException | SecurityException e) {
      return "Cannot write to " + existing + ": " + e.getMessage();
    }
  }

  /**
   * Null when the folder does not exist or exists and is empty; otherwise the reason it is not.
   */
  public static String checkExistingEmptyFolder(Path folderPath) {
    File folder = folderPath.toFile();
    if (!folder.exists()) {
      return null;
    }
    if (!folder.isDirectory()) {
      return folderPath + " is not a directory";
    }
    String[] children = folder.list();
    if (children == null) {
      return folderPath + " is not accessible";
    }
    return children.length == 0 ? null : folderPath + " is not empty";
  }

  /**
   * The first IPv4 address of this machine that is not a loopback one, or null.
   */
  public static String getNonLoopbackLocalHostIPAddress() {
    try {
      for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
        for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
          if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
            return address.getHostAddress();
          }
        }
      }
    } catch (SocketException ignore) {
    }
    return null;
  }
}
