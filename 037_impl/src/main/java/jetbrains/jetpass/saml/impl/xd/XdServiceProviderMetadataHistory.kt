/*
 * References the persistent history property, paired with the API's getAliases.
 */
package jetbrains.jetpass.saml.impl.xd

val XdServiceProviderMetadataHistory = XdServiceProviderMetadata::history
