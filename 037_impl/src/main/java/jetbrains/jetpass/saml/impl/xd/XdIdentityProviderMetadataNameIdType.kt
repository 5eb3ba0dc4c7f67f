/*
 * References the persistent nameIdType property, paired with getDefaultNameIdType.
 */
package jetbrains.jetpass.saml.impl.xd

val XdIdentityProviderMetadataNameIdType = XdIdentityProviderMetadata::nameIdType
