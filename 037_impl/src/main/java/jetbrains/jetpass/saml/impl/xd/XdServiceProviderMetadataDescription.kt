/*
 * References the persistent description property, paired with the API's getDescription.
 */
package jetbrains.jetpass.saml.impl.xd

val XdServiceProviderMetadataDescription = XdServiceProviderMetadata::description
