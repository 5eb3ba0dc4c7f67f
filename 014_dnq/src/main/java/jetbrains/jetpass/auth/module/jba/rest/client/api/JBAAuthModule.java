package jetbrains.jetpass.auth.module.jba.rest.client.api;

import jetbrains.jetpass.auth.module.rest.client.api.ExternalOAuth2Module;

/**
 * A module that logs users in with their accounts at the maker's account service.
 */
public interface JBAAuthModule extends ExternalOAuth2Module {
  /**
   * Null until it is set; the migrations derive it from the url.
   */
  String getChangePasswordUri();
}
