/*
 * Persisted Jira auth module entity. It supplies a password authentication handler built on the
 * shared Jira client factory, and it converts user details to and from a JSON string. Conversion
 * goes through the Jira serializer and deserializer pair. Before parsing, the entity is wrapped as
 * a JiraAuthModule API object so the deserializer has its module. The companion registers the
 * entity type and creates new instances.
 */
package jetbrains.jetpass.auth.module.jira.dnq.xd

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.api.authority.details.UserDetails
import jetbrains.jetpass.auth.module.dnq.authentication.PasswordAuthenticationHandler
import jetbrains.jetpass.auth.module.dnq.serialization.deserialize
import jetbrains.jetpass.auth.module.dnq.serialization.serialize
import jetbrains.jetpass.auth.module.jira.dnq.client.JiraPasswordAuthenticationHandler
import jetbrains.jetpass.auth.module.jira.dnq.serialization.JiraUserDetailsDeserializer
import jetbrains.jetpass.auth.module.jira.dnq.serialization.JiraUserDetailsSerializer
import jetbrains.jetpass.auth.module.jira.rest.client.api.JiraAuthModule
import jetbrains.jetpass.auth.module.jira.rest.client.api.JiraUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObjectNaturalEntityType
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdExternalPasswordAuthModule
import kotlinx.dnq.toXd

class XdJiraAuthModule(entity: Entity) : XdExternalPasswordAuthModule(entity) {
    override val type = "Jira Auth"

    override fun getAuthenticationHandler(): PasswordAuthenticationHandler<UserDetails> {
        return JiraPasswordAuthenticationHandler(this, jiraClientFactory)
    }

    /**
     * Any details not of Jira type are rejected with IllegalArgumentException before serializing.
     */
    override fun serialize(userDetails: UserDetails): String? {
        if (userDetails !is JiraUserDetails) {
            throw IllegalArgumentException("Argument must be of type ${JiraUserDetails::class.java.simpleName}")
        }

        return JiraUserDetailsSerializer().serialize(userDetails)
    }

    override fun deserialize(jsonUserDetails: String?): UserDetails? {
        // A null string gives null details without looking up the module.
        if (jsonUserDetails == null) {
            return null
        }

        // The wrapper returned by the DAO is cast to JiraAuthModule, so a wrapper of another type
        // throws ClassCastException.
        val module = daoContainer.jetPassAuthModuleDAO.wrapEntity(entity.toXd()) as JiraAuthModule
        return JiraUserDetailsDeserializer(module).deserialize(jsonUserDetails, "Jira")
    }

    companion object : XdUUIDObjectNaturalEntityType<XdJiraAuthModule>("JiraAuthSetting") {
        fun new(name: String? = null, url: String? = null) : XdJiraAuthModule {
            // Name and url both default to null and are passed unchanged to init.
            return XdJiraAuthModule.new { init(name, url) }
        }
    }
}
