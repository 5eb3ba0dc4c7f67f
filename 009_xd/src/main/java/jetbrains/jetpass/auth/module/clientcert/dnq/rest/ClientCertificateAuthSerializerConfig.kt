/*
 * Registers, as Spring beans, the JSON serializers that tie the client-certificate module and
 * details interfaces to their JSON classes. Each one passes a single setter to selectByDefault:
 * setName for the module and setThumbprint for the details.
 */
package jetbrains.jetpass.auth.module.clientcert.dnq.rest

import jetbrains.jetpass.auth.module.clientcert.rest.client.api.ClientCertificateAuthModule
import jetbrains.jetpass.auth.module.clientcert.rest.client.api.ClientCertificateUserDetails
import jetbrains.jetpass.auth.module.clientcert.rest.client.json.ClientcertificateauthmoduleJSON
import jetbrains.jetpass.auth.module.clientcert.rest.client.json.ClientcertificatedetailsJSON
import jetbrains.jetpass.rest.api.serialization.impl.InheritedJSONSerializer
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
open class ClientCertificateAuthSerializerConfig {
    @get:Bean
    open val clientCertificateAuthModuleSerializer: InheritedJSONSerializer<ClientCertificateAuthModule, ClientcertificateauthmoduleJSON> =
        InheritedJSONSerializer(ClientCertificateAuthModule::class.java, ClientcertificateauthmoduleJSON::class.java).apply { selectByDefault(ClientcertificateauthmoduleJSON::setName) }

    @get:Bean
    open val clientCertificateUserDetailsSerializer: InheritedJSONSerializer<ClientCertificateUserDetails, ClientcertificatedetailsJSON> =
        InheritedJSONSerializer(ClientCertificateUserDetails::class.java, ClientcertificatedetailsJSON::class.java).apply { selectByDefault(ClientcertificatedetailsJSON::setThumbprint) }
}
