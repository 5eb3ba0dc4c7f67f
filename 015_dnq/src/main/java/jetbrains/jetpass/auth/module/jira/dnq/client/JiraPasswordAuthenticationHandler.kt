/*
 * Authenticates username and password credentials against JIRA for one auth module. It builds a
 * fresh client from the factory on every call and passes the client's result through unchanged, so
 * with JiraClientImpl that is user details, null for rejected credentials, or a thrown
 * JiraAuthenticationException.
 */
package jetbrains.jetpass.auth.module.jira.dnq.client

import jetbrains.jetpass.auth.module.dnq.authentication.PasswordAuthenticationHandler
import jetbrains.jetpass.auth.module.dnq.authentication.UsernamePasswordCredentials
import jetbrains.jetpass.auth.module.jira.dnq.xd.XdJiraAuthModule
import jetbrains.jetpass.auth.module.jira.rest.client.api.JiraUserDetails

class JiraPasswordAuthenticationHandler(private val jiraSettings: XdJiraAuthModule,
                                        private val jiraClientFactory: JiraClientFactory) : PasswordAuthenticationHandler<JiraUserDetails> {
    override fun authenticate(credentials: UsernamePasswordCredentials): JiraUserDetails? {
        return jiraClientFactory.createClient(jiraSettings).requestJira(credentials.username, credentials.password)
    }
}
