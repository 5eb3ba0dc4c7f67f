package jetbrains.jetpass.auth.module.jira.dnq.client

import jetbrains.jetpass.auth.module.jira.rest.client.api.JiraUserDetails

/** Asks a Jira server who a login and password belong to; null when the server refuses them. */
interface JiraClient {
    /**
     * A null result means refused credentials, so callers must check it before using the details.
     */
    fun requestJira(username: String, password: String): JiraUserDetails?
}
