/*
 * Serves service-provider metadata under /saml2/serviceproviders with the operations of
 * MutableDAOResource, supplying only the items property name and the DAO.
 */
package jetbrains.jetpass.rest.saml

import javax.ws.rs.Path
import jetbrains.jetpass.oauth2.rest.security.OAuth
import jetbrains.jetpass.rest.api.resource.MutableDAOResource
import jetbrains.jetpass.saml.api.ServiceProviderMetadata
import jetbrains.jetpass.saml.api.dao.ServiceProviderMetadataDAO
import jetbrains.jetpass.saml.api.impl.ServiceProviderMetadataJSON
import jetbrains.jetpass.spring.SpringUtils

@Path("/saml2/serviceproviders")
@OAuth
public class SAML2ServiceProvidersDAOResource: MutableDAOResource<ServiceProviderMetadata, ServiceProviderMetadataJSON, ServiceProviderMetadataDAO>() {

    public override val itemsPropertyName: String get() = "items"
    /**
     * Looked up from Spring by type and bean name on every read rather than stored.
     */
    public override val dao: ServiceProviderMetadataDAO
        get() = SpringUtils.resolveBean(ServiceProviderMetadataDAO::class.java, "serviceProviderMetadataDAO")

}
