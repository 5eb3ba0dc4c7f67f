/*
 * Supplies SAMLRequestReader with two lookups: the registered service provider for an issuer,
 * found through the DAO, and the name-ID format to assume.
 */
package jetbrains.jetpass.rest.saml

import jetbrains.jetpass.saml.SAMLRequestReader
import jetbrains.jetpass.saml.api.IdentityProviderMetadata
import jetbrains.jetpass.saml.api.ServiceProviderMetadata
import jetbrains.jetpass.saml.api.dao.ServiceProviderMetadataDAO
import jetbrains.jetpass.saml.response.SupportedNameIdType
import jetbrains.jetpass.service.api.HubPrincipalManager

public class SAMLRequestReaderImpl(
        val identityProviderMetadata: IdentityProviderMetadata,
        val serviceProviderMetadataDAO: ServiceProviderMetadataDAO,
        val hubPrincipalManager: HubPrincipalManager
): SAMLRequestReader() {

    override fun resolveServiceProvider(issuer: String): ServiceProviderMetadata? {
        var sp: ServiceProviderMetadata? = null
        // The lookup runs as root, and its result leaves the lambda through sp, which stays null
        // unless the block assigns it.
        hubPrincipalManager.runAsRoot {
            sp = with(serviceProviderMetadataDAO) { getByIssuer(issuer) }
        }
        return sp
    }

    /**
     * Uses the unspecified format's URI when the identity provider sets no default.
     */
    override val defaultNameIDFormat: String get() = identityProviderMetadata.defaultNameIdType ?: SupportedNameIdType.UNSPECIFIED.uri

}
