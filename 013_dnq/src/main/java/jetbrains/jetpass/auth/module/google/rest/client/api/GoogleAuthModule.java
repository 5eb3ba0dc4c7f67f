package jetbrains.jetpass.auth.module.google.rest.client.api;

import jetbrains.jetpass.auth.module.rest.client.api.ExternalOAuth2Module;

/**
 * A module that logs users in with their Google accounts; new users may be limited to the email
 * addresses of a domain.
 */
public interface GoogleAuthModule extends ExternalOAuth2Module {
  String getNewUserRestrictDomain();
}
