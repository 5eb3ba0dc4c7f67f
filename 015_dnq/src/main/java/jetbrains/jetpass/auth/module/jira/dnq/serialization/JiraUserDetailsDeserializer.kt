/*
 * Reads stored Jira user details back from JSON. The base class receives the target class and the
 * owning auth module and runs the parse, while the two overrides here supply a fresh
 * JiraUserDetailsImpl and copy the Jira-specific fields into it.
 */
package jetbrains.jetpass.auth.module.jira.dnq.serialization

import com.fasterxml.jackson.databind.JsonNode
import jetbrains.jetpass.auth.module.dnq.serialization.UserDetailsDeserializerBase
import jetbrains.jetpass.auth.module.dnq.serialization.UserDetailsFields
import jetbrains.jetpass.auth.module.dnq.serialization.getText
import jetbrains.jetpass.auth.module.jira.api.user.details.JiraUserDetailsImpl
import jetbrains.jetpass.auth.module.jira.rest.client.api.JiraAuthModule

class JiraUserDetailsDeserializer(authModule: JiraAuthModule) : UserDetailsDeserializerBase<JiraUserDetailsImpl, JiraAuthModule>(JiraUserDetailsImpl::class.java, authModule) {
    override fun createUserDetailsImpl(): JiraUserDetailsImpl {
        return JiraUserDetailsImpl()
    }

    /**
     * Only login and full name are read here, under the shared UserDetailsFields keys; getText
     * decides what a missing key gives.
     */
    override fun readModuleSpecificInfo(node: JsonNode, details: JiraUserDetailsImpl) {
        details.login = node.getText(UserDetailsFields.LOGIN)
        details.fullName = node.getText(UserDetailsFields.FULL_NAME)
    }
}
