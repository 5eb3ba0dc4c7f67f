/*
 * References the persistent logoutResponseSupported property, paired with
 * isLogoutResponseSupported.
 */
package jetbrains.jetpass.saml.impl.xd

val XdServiceProviderMetadataLogoutResponseSupported = XdServiceProviderMetadata::logoutResponseSupported
