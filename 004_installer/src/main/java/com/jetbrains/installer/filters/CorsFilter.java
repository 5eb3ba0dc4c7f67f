/*
 * Servlet filter that adds CORS headers to every response and then passes the request down the
 * chain; it never blocks a request itself. A request with an Origin header gets that origin echoed
 * back with credentials allowed. OPTIONS requests also get the allowed methods and headers.
 */
package com.jetbrains.installer.filters;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The servlet twin of HttpServerCorsFilter: lets a page from another origin call the wizard's
 * API with credentials, and answers preflight requests with the same headers.
 */
public class CorsFilter implements Filter {
  @Override
  public void init(FilterConfig filterConfig) {
  }

  @Override
  public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
    HttpServletRequest request = (HttpServletRequest) req;
    HttpServletResponse response = (HttpServletResponse) resp;
    String origin = request.getHeader("Origin");
    // A request without an Origin header gets none of these allow headers.
    if (origin != null) {
      response.addHeader("Access-Control-Allow-Origin", origin);
      response.addHeader("Access-Control-Allow-Credentials", Boolean.TRUE.toString());
      response.addHeader("Access-Control-Expose-Headers", "X-Cache-Date, X-Atmosphere-tracking-id");
    }
    // Preflight requests get the method and header lists as well, and still go on down the chain
    // below.
    if ("OPTIONS".equals(request.getMethod())) {
      response.addHeader("Access-Control-Allow-Methods", "OPTIONS, GET, POST, PUT, DELETE");
      response.addHeader("Access-Control-Allow-Headers", "Accept, Authorization, Content-Type, Origin, X-Atmosphere-Framework, X-Atmosphere-Transport, X-Atmosphere-tracking-id, X-Cache-Date");
      response.addHeader("Access-Control-Max-Age", "-1");
    }
    chain.doFilter(req, resp);
  }

  @Override
  public void destroy() {
  }
}
