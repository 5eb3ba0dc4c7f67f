/*
 * Builds the authentication errors raised while talking to JIRA, each through a named factory
 * because the constructor is private. Failures of the request itself carry the AUTH_FAILED code,
 * failures while reading user data carry USER_FETCH_FAILED, and every error keeps the original
 * exception as its cause.
 */
package jetbrains.jetpass.auth.module.jira.dnq.client

import javax.ws.rs.ProcessingException
import javax.ws.rs.WebApplicationException

import jetbrains.jetpass.auth.module.dnq.authentication.AuthenticationException

class JiraAuthenticationException private constructor(code: String, message: String, cause: Throwable) : AuthenticationException(code, message, cause) {
    companion object {
        val AUTH_FAILED = "jira-auth-failed"
        val USER_FETCH_FAILED = "jira-user-fetch"

        fun invalidRequest(ex: Exception) = JiraAuthenticationException(AUTH_FAILED, "Invalid JIRA request", ex)

        fun requestFailed(ex: Exception) = JiraAuthenticationException(AUTH_FAILED, "Error while requesting JIRA: ${ex.message}", ex)

        fun cantGetUser(ex: WebApplicationException) = JiraAuthenticationException(USER_FETCH_FAILED, "Cannot get JIRA user data: ${ex.message}", ex)

        fun cantGetUser(ex: ProcessingException) = JiraAuthenticationException(USER_FETCH_FAILED, "Cannot get JIRA user data due to JIRA server processing problem: ${ex.message}", ex)
    }

}
