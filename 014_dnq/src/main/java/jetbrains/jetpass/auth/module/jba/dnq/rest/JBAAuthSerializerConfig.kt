/*
 * Registers Spring beans that serialize account service modules and details to JSON through
 * InheritedJSONSerializer, pairing each API interface with its JSON class.
 */
package jetbrains.jetpass.auth.module.jba.dnq.rest

import jetbrains.jetpass.auth.module.jba.rest.client.api.JBAAuthModule
import jetbrains.jetpass.auth.module.jba.rest.client.api.JBAUserDetails
import jetbrains.jetpass.auth.module.jba.rest.client.json.JbaauthmoduleJSON
import jetbrains.jetpass.auth.module.jba.rest.client.json.JbadetailsJSON
import jetbrains.jetpass.rest.api.serialization.impl.InheritedJSONSerializer
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
open class JBAAuthSerializerConfig {
    @get:Bean
    open val jbaAuthModuleSerializer: InheritedJSONSerializer<JBAAuthModule, JbaauthmoduleJSON> =
        InheritedJSONSerializer(JBAAuthModule::class.java, JbaauthmoduleJSON::class.java).apply { selectByDefault(JbaauthmoduleJSON::setName) }

    @get:Bean
    open val jbaUserDetailsSerializer: InheritedJSONSerializer<JBAUserDetails, JbadetailsJSON> =
        InheritedJSONSerializer(JBAUserDetails::class.java, JbadetailsJSON::class.java).apply { selectByDefault(JbadetailsJSON::setLogin) }
}
