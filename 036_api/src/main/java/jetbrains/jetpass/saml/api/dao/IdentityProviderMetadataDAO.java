/*
 * Store for the one identity provider metadata record, read and replaced through SingletonDAO's
 * get and update.
 */
package jetbrains.jetpass.saml.api.dao;

import jetbrains.jetpass.saml.api.IdentityProviderMetadata;

public interface IdentityProviderMetadataDAO extends SingletonDAO<IdentityProviderMetadata> {
}
