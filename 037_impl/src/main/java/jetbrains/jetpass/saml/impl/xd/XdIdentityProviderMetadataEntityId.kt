/*
 * References the persistent samlEntityID property, paired with the API's getEntityId.
 */
package jetbrains.jetpass.saml.impl.xd

val XdIdentityProviderMetadataEntityId = XdIdentityProviderMetadata::samlEntityID
