/*
 * Holds an optional handler that overrides JIRA responses; responseWith installs it and returns a
 * Closeable whose close clears it, so a use block limits the override to its body.
 */
package jetbrains.jetpass.auth.module.jira.dnq.client

import java.io.Closeable

import jetbrains.jetpass.auth.module.jira.rest.client.api.JiraUserDetails

class JiraContext {
    var requestJira: ((String, String) -> JiraUserDetails)? = null

    fun responseWith(handler: (String, String) -> JiraUserDetails) : Closeable {
        requestJira = handler
        return JiraContextScope(this)
    }

    private class JiraContextScope(val context: JiraContext) : Closeable {
        override fun close() {
            context.requestJira = null
        }

    }

}
