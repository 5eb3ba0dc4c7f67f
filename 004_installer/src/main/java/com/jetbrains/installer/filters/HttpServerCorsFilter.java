/*
 * Adds CORS response headers to every exchange that passes through this JDK HttpServer filter,
 * then always hands the exchange on down the chain. If the request has exactly one Origin value,
 * that origin is echoed back with credentials allowed. OPTIONS preflight requests also get the
 * allowed methods, the allowed headers and a max-age.
 */
package com.jetbrains.installer.filters;

import com.sun.net.httpserver.Filter;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.List;

public class HttpServerCorsFilter extends Filter {
  @Override
  public void doFilter(HttpExchange exchange, Chain chain) throws IOException {
    Headers requestHeaders = exchange.getRequestHeaders();
    Headers responseHeaders = exchange.getResponseHeaders();
    List<String> list = requestHeaders.get("Origin");
    // With no Origin header, or with several values, none of the allow-origin headers are added.
    if (list != null && list.size() == 1) {
        responseHeaders.add("Access-Control-Allow-Origin", list.iterator().next());
        responseHeaders.add("Access-Control-Allow-Credentials", Boolean.TRUE.toString());
        responseHeaders.add("Access-Control-Expose-Headers", "X-Cache-Date, X-Atmosphere-tracking-id");
    }
    if ("OPTIONS".equals(exchange.getRequestMethod())) {
        responseHeaders.add("Access-Control-Allow-Methods", "OPTIONS, GET, POST, PUT, DELETE");
        responseHeaders.add("Access-Control-Allow-Headers", "Accept, Authorization, Content-Type, Origin, X-Atmosphere-Framework, X-Atmosphere-Transport, X-Atmosphere-tracking-id, X-Cache-Date");
        responseHeaders.add("Access-Control-Max-Age", "-1");
    }
    // The chain continues for OPTIONS too, so the handler still runs after the preflight headers
    // are set.
    chain.doFilter(exchange);
  }

  @Override
  public String description() {
    return null;
  }
}
