/*
 * Checks a username and password against a JIRA server over REST and maps the returned user into
 * JiraUserDetails. requestJSON reads the session resource with Basic auth, follows its self link
 * to the user resource and parses that body; requestJira then copies login, display name and email
 * into the result, tied to this auth module.
 */
package jetbrains.jetpass.auth.module.jira.dnq.client

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.intellij.hub.auth.basic.BasicAuthToken
import com.intellij.hub.auth.request.Header

import javax.ws.rs.ProcessingException
import javax.ws.rs.WebApplicationException
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response

import jetbrains.jetpass.auth.module.jira.api.user.details.JiraUserDetailsImpl
import jetbrains.jetpass.auth.module.jira.dnq.xd.XdJiraAuthModule
import jetbrains.jetpass.auth.module.jira.rest.client.api.JiraUserDetails
import jetbrains.jetpass.dao.dnq.api.authority.module.JetPassAuthModuleDAO
import jetbrains.jetpass.pojo.api.authority.profile.EmailContactImpl
import jetbrains.jetpass.userManagement.persistence.authmodule.WebTargetCache

class JiraClientImpl(private val xdModule: XdJiraAuthModule, private val webTargetCache: WebTargetCache, private val authModuleDAO: JetPassAuthModuleDAO) : JiraClient {
    override fun requestJira(username: String, password: String): JiraUserDetails? {
        // Null means JIRA rejected the credentials, so the caller gets null rather than an
        // exception.
        val userJson = requestJSON(username, password) ?: return null
        val impl = JiraUserDetailsImpl()
        impl.authModule = authModuleDAO.wrapEntity(xdModule)
        impl.login = userJson.name
        impl.fullName = userJson.displayName
        impl.email = EmailContactImpl(userJson.emailAddress, false)
        return impl
    }

    private fun requestJSON(username: String, password: String): JiraUserResponseJSON? {
        try {
            val authHeader = Header.authorization(BasicAuthToken(username, password))
            var jiraRest = webTargetCache.getOrCreate(xdModule).path("rest")
            // The session resource only supplies the current user's URL; the same Basic auth
            // header goes on both requests.
            val jiraSessionJson = jiraRest.path("auth")
                    .path("1")
                    .path("session")
                    .request(MediaType.APPLICATION_JSON_TYPE)
                    .header(authHeader.name, authHeader.value)
                    .get(MutableMap::class.java)
            val self = jiraSessionJson.get("self") as String

            // The self link is taken as a full URL, so it is opened as a new target rather than
            // under the rest path.
            val jiraUserJson = webTargetCache.getOrCreateClient(xdModule).target(self)
                    .request(MediaType.APPLICATION_JSON_TYPE)
                    .header(authHeader.name, authHeader.value)
                    .get(String::class.java)

            val mapper = ObjectMapper()
            // Unknown fields in the user JSON are skipped, so only fields JiraUserResponseJSON
            // declares are read.
            mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            return mapper.readValue<JiraUserResponseJSON>(jiraUserJson, JiraUserResponseJSON::class.java)
        } catch(ex: IllegalStateException) {
            throw JiraAuthenticationException.invalidRequest(ex)
        } catch (ex: WebApplicationException) {
            // A 401 or 403 on either request counts as wrong credentials and yields null; any
            // other status, for example 500, becomes a user-fetch error.
            val status = ex.getResponse().getStatus()
            if (status == Response.Status.UNAUTHORIZED.getStatusCode() || status == Response.Status.FORBIDDEN.getStatusCode()) {
                return null
            }
            throw JiraAuthenticationException.cantGetUser(ex)
        } catch (ex: ProcessingException) {
            throw JiraAuthenticationException.cantGetUser(ex)
        } catch (ex: Exception) {
            throw JiraAuthenticationException.requestFailed(ex)
        }

    }
}
