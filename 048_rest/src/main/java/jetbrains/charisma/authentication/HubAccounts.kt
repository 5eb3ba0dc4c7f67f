package jetbrains.charisma.authentication

import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider
import com.intellij.hub.auth.basic.BasicAuthToken
import javax.ws.rs.ClientErrorException
import javax.ws.rs.client.ClientBuilder
import javax.ws.rs.core.GenericType
import javax.ws.rs.core.HttpHeaders
import javax.ws.rs.core.MediaType
import jetbrains.jetpass.auth.module.core.dnq.xd.XdCoreAuthModule
import jetbrains.jetpass.client.hub.HubClient
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.dnq.XdLoginUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdPasswordUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser as XdHubUser
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query

/**
 * The accounts of the hub the tracker is set to, which keeps the users' passwords: the tracker keeps
 * none of its own. That is the hub that runs in this program, or, when the bundled hub is not the
 * tracker's (jetbrains.youtrack.disableBundledHub), the external one at jetbrains.youtrack.ring.url.
 */
object HubAccounts {
    /**
     * One client serves every external check; the Jackson provider lets the JSON answer be read as
     * a map.
     */
    private val client = ClientBuilder.newBuilder().register(JacksonJsonProvider::class.java).build()

    /** What the tracker takes of a hub user. */
    class Account(val id: String, val login: String, val name: String, val email: String?)

    /** The hub user whose password login matches, as the hub's own login checks it; null when none does or it is banned. */
    fun check(login: String, password: String): Account? =
        if (System.getProperty("jetbrains.youtrack.disableBundledHub") == "true") checkAt(System.getProperty("jetbrains.youtrack.ring.url"), login, password)
        else legacyTransactional(readonly = true) {
            // The email is the user's first email contact, and null when it has none.
            XdPasswordUserDetails.login(login, password, null)?.user?.let { user ->
                Account(user.uuid, user.login, user.displayName, user.emailContacts.asSequence().firstOrNull()?.email)
            }
        }

    /** The user of an external hub that the credentials sign in as at its REST API; null when the hub refuses them. */
    private fun checkAt(hubUrl: String, login: String, password: String): Account? {
        // Only a 4xx answer (ClientErrorException) counts as refused credentials; server errors
        // and connection failures are thrown on to the caller.
        val user = try {
            // "fields" limits the answer to the id, login, name and the nested profile email; the
            // credentials go as a Basic authorization header.
            HubClient(hubUrl, client).restResource.path("users/me").queryParam("fields", "id,login,name,profile(email(email))")
                .request(MediaType.APPLICATION_JSON_TYPE).header(HttpHeaders.AUTHORIZATION, BasicAuthToken(login, password).authorizationHeader)
                .get(object : GenericType<Map<String, Any?>>() {})
        } catch (e: ClientErrorException) {
            return null
        }
        // The email sits at profile.email.email, and a missing level at any depth gives null. A
        // missing name falls back to the login.
        val email = ((user["profile"] as? Map<*, *>)?.get("email") as? Map<*, *>)?.get("email") as String?
        return Account(user["id"] as String, user["login"] as String, user["name"] as String? ?: login, email)
    }

    /** The hub id of the user with this login; one is made in the hub with this password when there is none (an existing user keeps its own). */
    fun findOrCreate(login: String, name: String, password: String): String = legacyTransactional {
        // The lookup is by exact login.
        val user = XdHubUser.query(XdHubUser::login eq login).firstOrNull() ?: XdHubUser.new(login, name).also {
            // Only a user made here gets the password, as login details of the core auth module.
            it.details.add(XdLoginUserDetails.new(login, password, XdCoreAuthModule.instance))
        }
        user.uuid
    }
}
