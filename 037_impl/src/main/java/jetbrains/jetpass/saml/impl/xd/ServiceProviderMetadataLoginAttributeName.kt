/*
 * Holds an unbound reference to ServiceProviderMetadata's getLoginAttributeName for event mapping.
 */
package jetbrains.jetpass.saml.impl.xd

import jetbrains.jetpass.saml.api.ServiceProviderMetadata

val ServiceProviderMetadataLoginAttributeName = ServiceProviderMetadata::getLoginAttributeName
