/*
 * Pairs two URI strings as JSON: uri, which the interface exposes, and redirectURI, which only
 * this class declares.
 */
package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import jetbrains.jetpass.api.UntrustedRedirectURI;

/**
 * A redirect URI of a service that is not yet trusted.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class UntrustedRedirectURIJSON implements UntrustedRedirectURI {
  private String uri;
  private String redirectURI;

  @Override
  public String getUri() {
    return uri;
  }

  public void setUri(String uri) {
    this.uri = uri;
  }

  /**
   * This getter is not part of the interface, so code that holds only an UntrustedRedirectURI
   * cannot reach it without this class.
   */
  public String getRedirectURI() {
    return redirectURI;
  }

  public void setRedirectURI(String redirectURI) {
    this.redirectURI = redirectURI;
  }
}
