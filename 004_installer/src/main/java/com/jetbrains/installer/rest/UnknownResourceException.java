/*
 * Servlet exception carrying the request URI of a connection id that was not found.
 */
package com.jetbrains.installer.rest;

import javax.servlet.ServletException;

public class UnknownResourceException extends ServletException {

  private String requestURI;

  public UnknownResourceException(String requestURI) {
    this.requestURI = requestURI;
  }

  public String getRequestURI() {
    return requestURI;
  }
}
