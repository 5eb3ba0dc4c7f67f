package jetbrains.jetpass.auth.module.jira.dnq.client

import jetbrains.jetpass.auth.module.jira.dnq.xd.XdJiraAuthModule

/** Makes the client that asks the Jira server of a module. */
interface JiraClientFactory {
    /**
     * The module entity supplies the Jira server that the returned client will ask.
     */
    fun createClient(settings: XdJiraAuthModule): JiraClient
}
