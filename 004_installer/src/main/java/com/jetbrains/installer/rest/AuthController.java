/*
 * Exposes GET /checkAuth with a wizardToken query parameter. The handler body is empty and returns
 * nothing, so a request that reaches it gets an empty response.
 */
package com.jetbrains.installer.rest;

import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Endpoint for checking a wizard token; the handler itself does nothing.
 */
@RestController
@RequestMapping(produces = MediaType.APPLICATION_JSON_VALUE)
public class AuthController {

  /**
   * The parameter is required by default, so Spring rejects a request lacking wizardToken before
   * this method runs.
   */
  @RequestMapping(method = RequestMethod.GET, value = "/checkAuth")
  public void validate(@RequestParam("wizardToken") String wizardToken) {
  }
}
