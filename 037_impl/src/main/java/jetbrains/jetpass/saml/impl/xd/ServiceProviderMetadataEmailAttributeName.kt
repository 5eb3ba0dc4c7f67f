/*
 * Holds an unbound reference to ServiceProviderMetadata's getEmailAttributeName for event mapping.
 */
package jetbrains.jetpass.saml.impl.xd

import jetbrains.jetpass.saml.api.ServiceProviderMetadata

val ServiceProviderMetadataEmailAttributeName = ServiceProviderMetadata::getEmailAttributeName
