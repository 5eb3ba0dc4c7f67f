/*
 * Creates a JIRA client for an auth module's settings, wrapping the real client in a proxy when a
 * JiraContext is supplied. The proxy calls the context's handler while one is set and falls back
 * to the real client otherwise.
 */
package jetbrains.jetpass.auth.module.jira.dnq.client

import jetbrains.jetpass.auth.module.jira.dnq.xd.XdJiraAuthModule
import jetbrains.jetpass.auth.module.jira.rest.client.api.JiraUserDetails
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.userManagement.persistence.authmodule.WebTargetCache

class JiraClientFactoryImpl(private val webTargetCache: WebTargetCache,
                            private val daoContainer: JetPassDAOContainer,
                            private val context: JiraContext?) : JiraClientFactory {

    override fun createClient(settings: XdJiraAuthModule): JiraClient {
        val client = JiraClientImpl(settings, webTargetCache, daoContainer.jetPassAuthModuleDAO)
        // Without a context the real client is returned unwrapped; the proxy reads the handler on
        // each call, so a handler installed after creation still takes effect.
        return context?.let { JiraClientMockProxy(it, client) } ?: client
    }

    private class JiraClientMockProxy(val context: JiraContext, val client: JiraClient) : JiraClient {
        override fun requestJira(username: String, password: String): JiraUserDetails? {
            return context.requestJira?.invoke(username, password) ?: client.requestJira(username, password)
        }
    }

}
