/*
 * Read-only settings of a SAML 2.0 login module: the entity ids of the service and identity
 * providers, a key store, a certificate fingerprint and its algorithm, a contact user, and the
 * assertion attribute names taken as login, names and email.
 */
package jetbrains.jetpass.auth.module.saml.rest.client.api;

import jetbrains.jetpass.api.authority.User;
import jetbrains.jetpass.api.ssl.KeyStore;
import jetbrains.jetpass.auth.module.rest.client.api.ExternalAuthModule;

/**
 * A module that logs users in through a SAML 2.0 identity provider.
 */
public interface SamlAuthModule extends ExternalAuthModule {
  String getSpEntityId();

  String getIdpEntityId();

  KeyStore getKeyStore();

  String getCertificateFingerprintAlgorithm();

  User getContactUser();

  String getCertificateFingerprint();

  String getLoginAttributeName();

  String getFirstNameAttributeName();

  String getLastNameAttributeName();

  String getFullNameAttributeName();

  String getEmailAttributeName();

  Boolean isEmailVerified();

  String getIconUrl();
}
