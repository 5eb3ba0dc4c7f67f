// Stand-in for the web runtime's BaseApplication: the request the current thread serves, the browser window it
// comes from (its windowId parameter), when its processing started, and the web application being set up.
package webr.framework.controller;

import java.net.MalformedURLException;
import java.net.URL;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import jetbrains.mps.webr.rpc.rest.runtime.RestRequests;

public final class BaseApplication {
  private static final ThreadLocal<Long> START = new ThreadLocal<>();
  private static final ThreadLocal<ServletContext> SERVLET_CONTEXT = new ThreadLocal<>();

  private BaseApplication() {
  }

  public static HttpServletRequest getRequest() {
    return RestRequests.current();
  }

  public static String getCurrentWindowId() {
    HttpServletRequest request = getRequest();
    return request == null ? null : request.getParameter("windowId");
  }

  public static void setStartRequestProcessingTime(long time) {
    START.set(time);
  }

  /** The web application the current thread sets up; null clears it. */
  public static void setServletContext(ServletContext context) {
    SERVLET_CONTEXT.set(context);
  }

  /** The root URL of the application that serves the current request; null outside a request. */
  public static URL getDefaultBaseURL() {
    HttpServletRequest request = getRequest();
    if (request == null) {
      return null;
    }
    try {
      return new URL(request.getScheme(), request.getServerName(), request.getServerPort(), request.getContextPath());
    } catch (MalformedURLException e) {
      return null;
    }
  }
}
