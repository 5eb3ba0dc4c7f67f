package jetbrains.jetpass.auth.module.clientcert.rest.client.api;

import jetbrains.jetpass.api.authority.details.UserDetails;

/**
 * A client certificate a user logs in with, known by its thumbprint (SHA-1 of the certificate).
 */
public interface ClientCertificateUserDetails extends UserDetails {
  /**
   * Stored and looked up in lowercase, whatever case was given.
   */
  String getThumbprint();

  /**
   * Null when no common name is stored.
   */
  String getCommonName();
}
