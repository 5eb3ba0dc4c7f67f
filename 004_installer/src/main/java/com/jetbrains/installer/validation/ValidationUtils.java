package com.jetbrains.installer.validation;

import java.net.ServerSocket;

import javax.servlet.ServletContext;

public class ValidationUtils {

  /**
   * This returns true if the port can be bound right now or if it equals the wizard's own port.
   * The port is released immediately afterwards, so another process may take it before it is
   * actually used.
   */
  public static boolean isPortAccessible(ServletContext context, int port) {

    String wizardPortAsString = context.getInitParameter("jetbrains.bundle.listen-port.default");
    // When the init parameter is absent, 8080 is assumed. A present value that is not a number
    // makes parseInt throw NumberFormatException from this method.
    int wizardPort = wizardPortAsString != null ? Integer.parseInt(wizardPortAsString) : 8080;

    // The wizard's own port is already bound by the wizard, so it counts as accessible
    if (port != wizardPort) {
      try {
        // A port outside 0 to 65535 makes the constructor throw, which is caught here and reported
        // as not accessible.
        ServerSocket socket = new ServerSocket(port);
        socket.close();
      } catch (Throwable e) {
        return false;
      }
    }

    return true;
  }
}
