package jetbrains.jetpass.auth.module.clientcert.rest.client.api;

import jetbrains.jetpass.api.authority.module.UserCreationAuthModule;

/**
 * A module that logs users in by their client certificates; the email is read from the subject's
 * name part emailRdn.
 */
public interface ClientCertificateAuthModule extends UserCreationAuthModule {
  /**
   * The name of the subject's name part holding the email, such as EMAILADDRESS.
   */
  String getEmailRdn();
}
