/*
 * References the persistent assertionConsumerUrl property, paired with getAssertionConsumerUrl.
 */
package jetbrains.jetpass.saml.impl.xd

val XdServiceProviderMetadataAssertionConsumerUrl = XdServiceProviderMetadata::assertionConsumerUrl
