/*
 * Spring configuration that registers the JSON serializers binding OAuth2AuthModule to
 * Oauth2authmoduleJSON and OAuth2UserDetails to Oauth2detailsJSON. It is open so that Spring can
 * subclass it for its bean methods.
 */
package jetbrains.jetpass.auth.module.oauth2.dnq.rest

import jetbrains.jetpass.auth.module.oauth2.rest.client.api.OAuth2AuthModule
import jetbrains.jetpass.auth.module.oauth2.rest.client.api.OAuth2UserDetails
import jetbrains.jetpass.auth.module.oauth2.rest.client.json.Oauth2authmoduleJSON
import jetbrains.jetpass.auth.module.oauth2.rest.client.json.Oauth2detailsJSON
import jetbrains.jetpass.rest.api.serialization.impl.InheritedJSONSerializer
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
open class OAuth2AuthSerializerConfig {
    @get:Bean
    open val oAuth2AuthModuleSerializer: InheritedJSONSerializer<OAuth2AuthModule, Oauth2authmoduleJSON> =
        InheritedJSONSerializer(OAuth2AuthModule::class.java, Oauth2authmoduleJSON::class.java).apply { selectByDefault(Oauth2authmoduleJSON::setName) }

    @get:Bean
    open val oAuth2UserDetailsSerializer: InheritedJSONSerializer<OAuth2UserDetails, Oauth2detailsJSON> =
        InheritedJSONSerializer(OAuth2UserDetails::class.java, Oauth2detailsJSON::class.java).apply { selectByDefault(Oauth2detailsJSON::setIdentifier) }
}
