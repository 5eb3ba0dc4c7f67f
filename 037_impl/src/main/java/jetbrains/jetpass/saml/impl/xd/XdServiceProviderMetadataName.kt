/*
 * References the persistent name property, paired with the API's name.
 */
package jetbrains.jetpass.saml.impl.xd

val XdServiceProviderMetadataName = XdServiceProviderMetadata::name
