package jetbrains.jetpass.auth.module.oauth2.rest.client.api;

import jetbrains.jetpass.auth.module.rest.client.api.ExternalOAuth2Module;

/**
 * A module that logs users in through any OAuth 2.0 server: its authorization endpoint is the url,
 * and the user is read from the user info endpoint by paths ("data/user/id") into its JSON.
 */
public interface OAuth2AuthModule extends ExternalOAuth2Module {
  String getScope();

  String getTokenUrl();

  Boolean isFormClientAuth();

  String getUserInfoUrl();

  String getUserIdPath();

  String getUserEmailUrl();

  String getUserEmailPath();

  String getUserEmailVerifiedPath();

  String getUserNamePath();

  String getUserPictureIdPath();

  String getUserPictureUrlPattern();

  Boolean isEmailVerifiedByDefault();

  String getIconUrl();
}
