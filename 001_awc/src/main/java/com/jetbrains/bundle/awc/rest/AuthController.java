/*
 * Exposes GET /checkAuth with an empty handler body. A request gets a normal, empty response only
 * when AuthInterceptor's check of the awcToken parameter lets it through first, so a client can
 * use it to test a token.
 */
package com.jetbrains.bundle.awc.rest;

import com.jetbrains.bundle.awc.exceptions.AdminConsoleException;

import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(produces = MediaType.APPLICATION_JSON_VALUE)
public class AuthController {
  @RequestMapping(value="/checkAuth", method = RequestMethod.GET)
  public void validate(@RequestParam(AuthInterceptor.AUTH_PARAMETER) String awcToken) throws AdminConsoleException {
    //Check authorization is performed in HandlerInterceptor
  }
}
