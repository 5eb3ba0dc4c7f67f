/*
 * Turns JiraUserDetails into JSON through the base serializer, whose writeModuleSpecificInfo hook
 * adds the Jira fields.
 */
package jetbrains.jetpass.auth.module.jira.dnq.serialization

import com.fasterxml.jackson.core.JsonGenerator
import jetbrains.jetpass.auth.module.dnq.serialization.UserDetailsSerializerBase
import jetbrains.jetpass.auth.module.dnq.serialization.writeFullName
import jetbrains.jetpass.auth.module.dnq.serialization.writeLogin
import jetbrains.jetpass.auth.module.jira.rest.client.api.JiraUserDetails

class JiraUserDetailsSerializer : UserDetailsSerializerBase<JiraUserDetails>(JiraUserDetails::class.java) {
    /**
     * Writes login, then full name, the two fields JiraUserDetailsDeserializer reads back, so a
     * field added here needs a matching read there.
     */
    override fun writeModuleSpecificInfo(jgen: JsonGenerator, details: JiraUserDetails) {
        jgen.writeLogin(details.login)
        jgen.writeFullName(details.fullName)
    }
}
