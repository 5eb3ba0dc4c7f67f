// Stand-in for the web runtime's BaseApplication: the request the current thread serves, and when its
// processing started.
package webr.framework.controller;

import javax.servlet.http.HttpServletRequest;
import jetbrains.mps.webr.rpc.rest.runtime.RestRequests;

public final class BaseApplication {
  private static final ThreadLocal<Long> START = new ThreadLocal<>();

  private BaseApplication() {
  }

  public static HttpServletRequest getRequest() {
    return RestRequests.current();
  }

  public static void setStartRequestProcessingTime(long time) {
    START.set(time);
  }
}
