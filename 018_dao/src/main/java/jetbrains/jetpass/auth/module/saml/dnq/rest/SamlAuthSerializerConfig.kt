/*
 * Registers two Spring beans, each an InheritedJSONSerializer pairing a SAML API interface with
 * its JSON class and passing one setter to selectByDefault: the name setter for the module, the
 * name id setter for the user details.
 */
package jetbrains.jetpass.auth.module.saml.dnq.rest

import jetbrains.jetpass.auth.module.saml.rest.client.api.SamlAuthModule
import jetbrains.jetpass.auth.module.saml.rest.client.api.SamlUserDetails
import jetbrains.jetpass.auth.module.saml.rest.client.json.SamlauthmoduleJSON
import jetbrains.jetpass.auth.module.saml.rest.client.json.SamldetailsJSON
import jetbrains.jetpass.rest.api.serialization.impl.InheritedJSONSerializer
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
open class SamlAuthSerializerConfig {
    @get:Bean
    open val samlAuthModuleSerializer: InheritedJSONSerializer<SamlAuthModule, SamlauthmoduleJSON> =
        InheritedJSONSerializer(SamlAuthModule::class.java, SamlauthmoduleJSON::class.java).apply { selectByDefault(SamlauthmoduleJSON::setName) }

    @get:Bean
    open val samlUserDetailsSerializer: InheritedJSONSerializer<SamlUserDetails, SamldetailsJSON> =
        InheritedJSONSerializer(SamlUserDetails::class.java, SamldetailsJSON::class.java).apply { selectByDefault(SamldetailsJSON::setNameId) }
}
