/*
 * Holds an unbound reference to IdentityProviderMetadata's keyStore, paired with key in mapping.
 */
package jetbrains.jetpass.saml.impl.xd

import jetbrains.jetpass.saml.api.IdentityProviderMetadata

val IdentityProviderMetadataKeyStore = IdentityProviderMetadata::keyStore
