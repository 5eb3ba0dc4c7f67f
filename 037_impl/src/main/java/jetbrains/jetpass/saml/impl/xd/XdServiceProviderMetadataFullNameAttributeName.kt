/*
 * References the persistent fullNameAttributeName property, paired with getFullNameAttributeName.
 */
package jetbrains.jetpass.saml.impl.xd

val XdServiceProviderMetadataFullNameAttributeName = XdServiceProviderMetadata::fullNameAttributeName
