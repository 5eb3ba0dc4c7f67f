/*
 * Holds an unbound reference to ServiceProviderMetadata's getFullNameAttributeName for event
 * mapping.
 */
package jetbrains.jetpass.saml.impl.xd

import jetbrains.jetpass.saml.api.ServiceProviderMetadata

val ServiceProviderMetadataFullNameAttributeName = ServiceProviderMetadata::getFullNameAttributeName
