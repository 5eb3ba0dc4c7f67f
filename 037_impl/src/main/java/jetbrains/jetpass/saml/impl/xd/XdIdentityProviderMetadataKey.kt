/*
 * References the persistent key property, paired with the API's keyStore.
 */
package jetbrains.jetpass.saml.impl.xd

val XdIdentityProviderMetadataKey = XdIdentityProviderMetadata::key
