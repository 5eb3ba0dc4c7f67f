/*
 * Spring configuration registering one serializer bean that pairs the ServiceProviderMetadata
 * interface with its JSON class.
 */
package jetbrains.jetpass.rest.saml

import jetbrains.jetpass.rest.api.serialization.impl.InheritedJSONSerializer
import jetbrains.jetpass.saml.api.ServiceProviderMetadata
import jetbrains.jetpass.saml.api.impl.ServiceProviderMetadataJSON
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
public open class SamlSerializers {
    @Bean
    public open fun serviceProviderMetadataSerializer(): InheritedJSONSerializer<ServiceProviderMetadata, ServiceProviderMetadataJSON> =
        InheritedJSONSerializer(ServiceProviderMetadata::class.java, ServiceProviderMetadataJSON::class.java)
}
