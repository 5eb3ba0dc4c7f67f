/*
 * Declares two Spring beans, each an InheritedJSONSerializer that pairs a Jira API interface with
 * its JSON class, and on each calls selectByDefault with one setter of that JSON class.
 */
package jetbrains.jetpass.auth.module.jira.dnq.rest

import jetbrains.jetpass.auth.module.jira.rest.client.api.JiraAuthModule
import jetbrains.jetpass.auth.module.jira.rest.client.api.JiraUserDetails
import jetbrains.jetpass.auth.module.jira.rest.client.json.JiradetailsJSON
import jetbrains.jetpass.auth.module.jira.rest.client.json.JiraauthmoduleJSON
import jetbrains.jetpass.rest.api.serialization.impl.InheritedJSONSerializer
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
open class JiraAuthSerializerConfig {
    /**
     * The annotation targets the getter, so Spring registers what the getter returns; the value is
     * built once when the class is constructed, so every call returns the same instance. The class
     * and properties are open so Spring can subclass the configuration.
     */
    @get:Bean
    open val jiraAuthModuleSerializer : InheritedJSONSerializer<JiraAuthModule, JiraauthmoduleJSON> =
        InheritedJSONSerializer(JiraAuthModule::class.java, JiraauthmoduleJSON::class.java).apply {
            selectByDefault(JiraauthmoduleJSON::setName)
        }

    @get:Bean
    open val jiraUserDetailsSerializer : InheritedJSONSerializer<JiraUserDetails, JiradetailsJSON> =
        InheritedJSONSerializer(JiraUserDetails::class.java, JiradetailsJSON::class.java).apply {
            selectByDefault(JiradetailsJSON::setLogin)
        }
}
