/*
 * Registers the JSON serializers as Spring beans; they map the Google auth module and Google user
 * details API types to their JSON classes.
 */
package jetbrains.jetpass.auth.module.google.dnq.rest

import jetbrains.jetpass.auth.module.google.rest.client.api.GoogleAuthModule
import jetbrains.jetpass.auth.module.google.rest.client.api.GoogleUserDetails
import jetbrains.jetpass.auth.module.google.rest.client.json.GoogleauthmoduleJSON
import jetbrains.jetpass.auth.module.google.rest.client.json.GoogledetailsJSON
import jetbrains.jetpass.rest.api.serialization.impl.InheritedJSONSerializer
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
open class GoogleAuthSerializerConfig {
    @get:Bean
    open val googleAuthModuleSerializer: InheritedJSONSerializer<GoogleAuthModule, GoogleauthmoduleJSON>
        = InheritedJSONSerializer(GoogleAuthModule::class.java, GoogleauthmoduleJSON::class.java).apply {
            // The name setter is passed to selectByDefault here; the user details serializer below
            // is given no such field.
            selectByDefault(GoogleauthmoduleJSON::setName)
        }

    @get:Bean
    open val googleUserDetailsSerializer: InheritedJSONSerializer<GoogleUserDetails, GoogledetailsJSON>
        = InheritedJSONSerializer(GoogleUserDetails::class.java, GoogledetailsJSON::class.java)
}
