/*
 * References the persistent emailAttributeName property, paired with getEmailAttributeName.
 */
package jetbrains.jetpass.saml.impl.xd

val XdServiceProviderMetadataEmailAttributeName = XdServiceProviderMetadata::emailAttributeName
