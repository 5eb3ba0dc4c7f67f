/*
 * References the persistent uuid property, paired with the API's getId.
 */
package jetbrains.jetpass.saml.impl.xd

val XdIdentityProviderMetadataUuid = XdIdentityProviderMetadata::uuid
