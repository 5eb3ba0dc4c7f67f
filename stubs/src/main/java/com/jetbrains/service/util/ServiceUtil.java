// Stand-in for the bundle platform's ServiceUtil: date parsing and the free-port check.
package com.jetbrains.service.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class ServiceUtil {
  private ServiceUtil() {
  }

  /**
   * Null for a null text.
   */
  public static Date parseDate(String text, String pattern) throws ParseException {
    if (text == null) {
      return null;
    }
    SimpleDateFormat format = new SimpleDateFormat(pattern);
    format.setLenient(false);
    return format.parse(text);
  }

  /**
   * Tries to bind the address and port; a null or empty address means every interface.
   */
  public static boolean isPortAvailable(String address, int port, boolean reuseAddress) throws IOException {
    InetAddress inetAddress = address == null || address.isEmpty() ? null : InetAddress.getByName(address);
    try (ServerSocket socket = new ServerSocket()) {
      socket.setReuseAddress(reuseAddress);
      socket.bind(new InetSocketAddress(inetAddress, port));
      return true;
    } catch (IOException e) {
      return false;
    }
  }
}
