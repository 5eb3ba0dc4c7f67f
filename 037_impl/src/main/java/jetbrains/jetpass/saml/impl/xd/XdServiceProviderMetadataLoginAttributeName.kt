/*
 * References the persistent loginAttributeName property, paired with getLoginAttributeName.
 */
package jetbrains.jetpass.saml.impl.xd

val XdServiceProviderMetadataLoginAttributeName = XdServiceProviderMetadata::loginAttributeName
