/*
 * Spring MVC interceptor that hands the awcToken request parameter to the injected Authenticator
 * before each handler runs. It skips the check only when the path info is exactly /product/state.
 */
package com.jetbrains.bundle.awc.rest;

import com.jetbrains.bundle.util.auth.Authenticator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

public class AuthInterceptor extends HandlerInterceptorAdapter {
  public static final String AUTH_PARAMETER = "awcToken";
  private final Authenticator myAuthenticator;

  public AuthInterceptor(Authenticator authenticator) {
    this.myAuthenticator = authenticator;
  }

  @Override
  public boolean preHandle(final HttpServletRequest request, final HttpServletResponse response, final Object handler) throws Exception {
    // Only an exception from authenticate stops the request, because
    // HandlerInterceptorAdapter.preHandle returns true.
    if(!request.getPathInfo().equals("/product/state")) {
      String awcToken = request.getParameter(AUTH_PARAMETER);
      this.myAuthenticator.authenticate(awcToken);
    }
    return super.preHandle(request, response, handler);
  }
}
