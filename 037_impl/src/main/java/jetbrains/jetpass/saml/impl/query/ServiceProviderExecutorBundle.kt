/*
 * Registers service provider metadata with the generic field query engine: name and entity ID
 * become primary and identity fields and sort keys, and name, entity ID and assertion consumer URL
 * each get an equality query over all stored service providers. A constant query selects those
 * with logoutResponseSupported set to true. All registration runs in init, when Spring creates the
 * component.
 */
package jetbrains.jetpass.saml.impl.query

import jetbrains.jetpass.dao.dnq.query.executorBundle.XdFieldExecutorBundle
import jetbrains.jetpass.saml.impl.xd.XdServiceProviderMetadata
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query
import kotlinx.dnq.util.entityType
import org.springframework.stereotype.Component

@Component
class ServiceProviderExecutorBundle : XdFieldExecutorBundle<XdServiceProviderMetadata>(XdServiceProviderMetadata) {
    init {
        primaryFields.addAll(listOf("name", "entityId"))
        identityFields.addAll(listOf("name", "entityId"))

        sort(XdServiceProviderMetadata::name)
        // The sort key is "entityId", matching the field lists above rather than the property
        // name.
        sort(XdServiceProviderMetadata::samlEntityID, "entityId")

        query(XdServiceProviderMetadata::name.name, serviceProviderNameQueryFieldValuePattern, "Service provider with the given name", false) {
            XdServiceProviderMetadata::class.java.entityType.all().query(XdServiceProviderMetadata::name eq it)
        }
        // Unlike the sort key, this query key is the property name "samlEntityID".
        query(XdServiceProviderMetadata::samlEntityID.name, serviceProviderEntityIdQueryFieldValuePattern, "Service provider with the given entity ID", false) {
            XdServiceProviderMetadata::class.java.entityType.all().query(XdServiceProviderMetadata::samlEntityID eq it)
        }
        query("url", assertionConsumerUrlQueryFieldValuePattern, "Service provider with the assertion consumer URL", false) {
            XdServiceProviderMetadata::class.java.entityType.all().query(XdServiceProviderMetadata::assertionConsumerUrl eq it)
        }
        queryConst("supports", "logout response", "All service providers that support logout response") {
            XdServiceProviderMetadata.all().query(XdServiceProviderMetadata::logoutResponseSupported eq true)
        }
    }
}
