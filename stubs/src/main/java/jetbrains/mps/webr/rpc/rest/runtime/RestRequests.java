// Stand-in for the web runtime's per-request state of the REST servlet: the servlet request that the current
// thread serves, for the runtime classes that read it outside the resource method's parameters.
package jetbrains.mps.webr.rpc.rest.runtime;

import javax.servlet.http.HttpServletRequest;

public final class RestRequests {
  private static final ThreadLocal<HttpServletRequest> CURRENT = new ThreadLocal<>();

  private RestRequests() {
  }

  public static HttpServletRequest current() {
    return CURRENT.get();
  }

  public static void set(HttpServletRequest request) {
    if (request == null) {
      CURRENT.remove();
    } else {
      CURRENT.set(request);
    }
  }
}
