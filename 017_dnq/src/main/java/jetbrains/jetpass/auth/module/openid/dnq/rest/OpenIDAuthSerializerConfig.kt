/*
 * Registers two Spring beans, each an InheritedJSONSerializer that pairs an OpenID API interface
 * with its JSON class and passes one setter of that class to selectByDefault: the name setter for
 * the module, the identifier setter for the user details.
 */
package jetbrains.jetpass.auth.module.openid.dnq.rest

import jetbrains.jetpass.auth.module.openid.rest.client.api.OpenIDAuthModule
import jetbrains.jetpass.auth.module.openid.rest.client.api.OpenIDUserDetails
import jetbrains.jetpass.auth.module.openid.rest.client.json.OpenidauthmoduleJSON
import jetbrains.jetpass.auth.module.openid.rest.client.json.OpeniddetailsJSON
import jetbrains.jetpass.rest.api.serialization.impl.InheritedJSONSerializer
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
open class OpenIDAuthSerializerConfig {
    @get:Bean
    open val openIDAuthModuleSerializer: InheritedJSONSerializer<OpenIDAuthModule, OpenidauthmoduleJSON> =
        InheritedJSONSerializer(OpenIDAuthModule::class.java, OpenidauthmoduleJSON::class.java).apply { selectByDefault(OpenidauthmoduleJSON::setName) }

    @get:Bean
    open val openIDUserDetailsSerializer: InheritedJSONSerializer<OpenIDUserDetails, OpeniddetailsJSON> =
        InheritedJSONSerializer(OpenIDUserDetails::class.java, OpeniddetailsJSON::class.java).apply { selectByDefault(OpeniddetailsJSON::setIdentifier) }
}
