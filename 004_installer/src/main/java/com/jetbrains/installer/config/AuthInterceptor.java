/*
 * Checks the wizard token before each request reaches its handler. The /wizard/info and
 * /wizard/status paths are exempt; every other path passes its wizardToken parameter to the
 * Authenticator.
 */
package com.jetbrains.installer.config;

import com.jetbrains.bundle.util.auth.Authenticator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

public class AuthInterceptor extends HandlerInterceptorAdapter {
    public static final String AUTH_PARAMETER = "wizardToken";
    private final Authenticator myAuthenticator;

    public AuthInterceptor(Authenticator authenticator) {
        myAuthenticator = authenticator;
    }

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        if (!(request.getPathInfo().equals("/wizard/info") || request.getPathInfo().equals("/wizard/status"))) {
            String wizardToken = request.getParameter(AUTH_PARAMETER);
            // The result is discarded and the superclass always returns true, so any rejection has
            // to come from authenticate itself, for example as an exception.
            myAuthenticator.authenticate(wizardToken);
        }
        return super.preHandle(request, response, handler);
    }

}
