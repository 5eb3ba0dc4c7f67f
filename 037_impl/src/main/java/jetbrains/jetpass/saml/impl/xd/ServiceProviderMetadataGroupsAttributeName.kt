/*
 * Holds an unbound reference to ServiceProviderMetadata's getGroupsAttributeName for event
 * mapping.
 */
package jetbrains.jetpass.saml.impl.xd

import jetbrains.jetpass.saml.api.ServiceProviderMetadata

val ServiceProviderMetadataGroupsAttributeName = ServiceProviderMetadata::getGroupsAttributeName
