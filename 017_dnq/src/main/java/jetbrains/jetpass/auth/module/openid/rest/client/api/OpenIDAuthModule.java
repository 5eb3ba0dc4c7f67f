package jetbrains.jetpass.auth.module.openid.rest.client.api;

import jetbrains.jetpass.auth.module.rest.client.api.ExternalAuthModule;

/**
 * A module that logs users in through an OpenID 2.0 provider; the attribute exchange schemas name
 * the user's email, names and picture.
 */
public interface OpenIDAuthModule extends ExternalAuthModule {
  String getEmailSchema();

  String getFirstNameSchema();

  String getLastNameSchema();

  String getFullNameSchema();

  String getAvatarSchema();

  String getUrlPattern();

  Boolean isEmailVerified();

  String getIconUrl();
}
