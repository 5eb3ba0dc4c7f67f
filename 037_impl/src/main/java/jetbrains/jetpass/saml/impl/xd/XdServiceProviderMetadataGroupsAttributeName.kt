/*
 * References the persistent groupsAttributeName property, paired with getGroupsAttributeName.
 */
package jetbrains.jetpass.saml.impl.xd

val XdServiceProviderMetadataGroupsAttributeName = XdServiceProviderMetadata::groupsAttributeName
