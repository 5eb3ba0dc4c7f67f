/*
 * Runs one hub for the whole class and checks its /users REST jobs over HTTP, nearly always as the
 * admin with HTTP Basic. A mail catcher is started before the program and stopped after it, and
 * the tests read its captured mails. The hub and its data are shared by every test, so each test
 * makes users with logins of its own. Queries filter to those logins so counts and orderings don't
 * depend on test order. The call, ok and post helpers layer on one another. call sends raw
 * requests for checks on status codes, ok also asserts success and parses JSON, and post is ok
 * with POST.
 */
package jetbrains.hub.server

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.jetbrains.bundle.start.BundleStart
import com.jetbrains.bundle.start.MailCatcher
import com.jetbrains.bundle.start.startProgram
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.util.Base64
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.service.api.DefaultUserGroup
import jetbrains.jetpass.service.api.HubPrincipalManager
import jetbrains.jetpass.spring.SpringUtils
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

/** The id of the hub's group of registered users, made at its first start: no root resource of the REST API lists groups. */
internal fun registeredUsersGroup(): String = SpringUtils.getSpringContext().getBean(HubPrincipalManager::class.java).runAsRoot {
    // This runs as root inside a transaction and scans every user group for the registered-users
    // name. first throws if there is none. It reads the Spring context of the hub running in this
    // JVM, so it only works after startHub.
    legacyTransactional { SpringUtils.getSpringContext().getBean(JetPassDAOContainer::class.java).userGroupDAO.allItems.first { it.name == DefaultUserGroup.REGISTERED_USERS }.id }
}

/** The /users jobs of the hub's REST API, as the start hosts it, called by the admin unless told otherwise. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class HubUsersTest {
    private val http = HttpClient.newHttpClient()
    private val json = ObjectMapper()
    /**
     * Tests read mails as a live list of captured mails, and the merge test clears it so that it
     * sees only later mails.
     */
    private val smtp = MailCatcher()
    private val mails = smtp.mails
    private lateinit var dataDir: Path
    private lateinit var start: BundleStart

    @BeforeAll
    fun startHub() {
        smtp.start()
        dataDir = Files.createTempDirectory("hub-users")
        start = startProgram(dataDir)
    }

    @AfterAll
    fun stopHub() {
        // Shutdown runs in reverse order of startup: the program first, then the mail catcher,
        // then the data.
        start.stop()
        smtp.stop()
        dataDir.toFile().deleteRecursively()
    }

    /**
     * Every request carries Basic credentials and a JSON content type, even a GET or a DELETE. It
     * acts as the admin unless another login is passed, and a null body becomes an empty one.
     */
    private fun call(path: String, method: String = "GET", body: String? = null, login: String = "admin",
                     password: String = "PleaseChangeMyPassword1"): HttpResponse<String> {
        val builder = HttpRequest.newBuilder(URI.create("http://localhost:${start.port}/hub/api/rest$path"))
            .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("$login:$password".toByteArray()))
            .header("Content-Type", "application/json")
            .method(method, if (body != null) HttpRequest.BodyPublishers.ofString(body) else HttpRequest.BodyPublishers.noBody())
        return http.send(builder.build(), HttpResponse.BodyHandlers.ofString())
    }

    private fun ok(path: String, method: String = "GET", body: String? = null): JsonNode {
        val response = call(path, method, body)
        // Any status from 200 to 204 counts as success. The failure message carries the method,
        // path, status and body.
        assertTrue(response.statusCode() in 200..204, "$method $path: ${response.statusCode()} ${response.body()}")
        // An empty body, as a DELETE may answer, gives a NullNode instead of a parse error, so
        // callers can ignore the result.
        return if (response.body().isEmpty()) json.nullNode() else json.readTree(response.body())
    }

    /**
     * The default body is an empty JSON object. Callers pass "" where a job takes no body.
     */
    private fun post(path: String, body: String = "{}") = ok(path, "POST", body)

    /**
     * This form-encodes query values. For example, "login: list-b" becomes "login%3A+list-b".
     */
    private fun q(text: String) = URLEncoder.encode(text, Charsets.UTF_8)

    private fun newUser(login: String, name: String = login): String =
        post("/users?fields=id", """{"login":"$login","name":"$name"}""")["id"].asText()

    /** A user that logs in with a password. */
    private fun userWithPassword(login: String, password: String): String = newUser(login).also { id ->
        post("/users/$id/userdetails", """{"type":"LoginuserdetailsJSON","login":"$login","password":{"type":"PlainpasswordJSON","value":"$password"}}""")
    }

    /**
     * This collects the login of each element of the page's "users" array, in order.
     */
    private fun logins(page: JsonNode) = page["users"].map { it["login"].asText() }

    @Test
    fun `users are listed with the selected fields, found by a query, paged and ordered`() {
        // The users are made out of login order so that the orderBy checks below mean something.
        newUser("list-b", "Bea"); newUser("list-a", "Abe"); newUser("list-c", "Cid")
        val page = ok("/users?fields=login,name,total&query=${q("login: list-b")}")
        assertEquals(listOf("list-b"), logins(page))
        assertEquals("Bea", page["users"][0]["name"].asText())
        // Only the requested fields come back, so id is missing.
        assertFalse(page["users"][0].has("id"))
        // By login the order is list-a, list-b, list-c. Skipping 1 and taking 2 leaves list-b,
        // list-c.
        assertEquals(listOf("list-b", "list-c"), logins(ok("/users?fields=login&query=${q("login: list-a, list-b, list-c")}&orderBy=login&\$skip=1&\$top=2")))
        // The names are Abe, Bea and Cid. Descending gives Cid (list-c) and then Bea (list-b), and
        // $top=2 stops there.
        assertEquals(listOf("list-c", "list-b"), logins(ok("/users?fields=login&query=${q("login: list-a, list-b, list-c")}&orderBy=${q("name desc")}&\$top=2")))
    }

    @Test
    fun `a user is read by id and by login, updated and deleted`() {
        val id = newUser("ed", "Ed")
        assertEquals("ed", ok("/users/$id?fields=login")["login"].asText())
        assertEquals(id, ok("/users/byname/ed?fields=id")["id"].asText())
        // A POST to the user's own path updates it. The login changes too, yet the id stays the
        // same, so the reads below still find it.
        post("/users/$id", """{"login":"edward","name":"Edward"}""")
        assertEquals("Edward", ok("/users/$id?fields=name")["name"].asText())
        ok("/users/$id", "DELETE")
        assertEquals(404, call("/users/$id").statusCode())
    }

    @Test
    fun `a user is made and changed with its profile's email and verified flag`() {
        val id = post("/users?fields=id", """{"login":"vic","profile":{"email":{"email":"vic@example.com","verified":true}}}""")["id"].asText()
        // The lambda reads the user again on each use and renders the address and the verified
        // flag as "address true/false".
        val email = { ok("/users/$id?fields=profile(email(email,verified))")["profile"]["email"].let { "${it["email"].asText()} ${it["verified"]}" } }
        assertEquals("vic@example.com true", email())
        post("/users/$id", """{"profile":{"email":{"email":"victor@example.com","verified":false}}}""")
        assertEquals("victor@example.com false", email())
    }

    @Test
    fun `an invited user is made from the address and gets a mail`() {
        // The answer is an array of the users made. The login comes from the part of the address
        // before the @. The test expects each caught mail to start with the recipient and a
        // newline.
        val users = post("/users/invite?email=${q("ivy@example.com")}&fields=login,name", "")
        assertEquals("ivy", users[0]["login"].asText())
        assertTrue(mails.any { it.startsWith("ivy@example.com\n") }, mails.toString())
    }

    @Test
    fun `the caller reads itself, and the guest is there`() {
        assertEquals("admin", ok("/users/me?fields=login")["login"].asText())
        assertTrue(ok("/users/guest?fields=login,guest")["guest"].asBoolean())
    }

    @Test
    fun `users are merged into the first one, which takes the given email, verified by a mail, and loses its locale`() {
        val first = newUser("merge-a")
        val second = newUser("merge-b")
        // The body lists the users to merge, and the first one survives with the given login.
        val merged = post("/users/merge?login=merged&email=${q("vera@example.com")}&fields=id,login", """[{"id":"$first"},{"id":"$second"}]""")
        assertEquals(first, merged["id"].asText())
        assertEquals("merged", merged["login"].asText())
        // The id of the second user now resolves to the first, so reads of a merged-away user land
        // on the survivor.
        assertEquals(first, ok("/users/$second?fields=id")["id"].asText())
        // Clearing here makes the check below see only mails sent after the merge, so the match
        // comes from verifyContact.
        mails.clear()
        post("/users/$first/verifyContact?fields=email(email)", """{"email":{"email":"vera@example.com"}}""")
        assertTrue(mails.any { it.startsWith("vera@example.com\n") }, mails.toString())
        post("/users/$first/removeLocale", "")
        assertFalse(ok("/users/$first?fields=profile(locale)")["profile"].has("locale"))
    }

    @Test
    fun `a merge of one user takes the given email`() {
        val id = newUser("solo")
        // A one-user merge with no login still applies the email.
        post("/users/merge?email=${q("solo@example.com")}&fields=id", """[{"id":"$id"}]""")
        assertEquals("solo@example.com", ok("/users/$id?fields=profile(email(email))")["profile"]["email"]["email"].asText())
    }

    @Test
    fun `the caller accepts the end user agreement and revokes the consent`() {
        // The consent belongs to the caller, the shared admin, and is revoked in the same test so
        // that later tests see no change.
        assertTrue(post("/users/endUserAgreementConsent?fields=accepted,address")["accepted"].asBoolean())
        ok("/users/endUserAgreementConsent", "DELETE")
        assertFalse(ok("/users/me?fields=endUserAgreementConsent(accepted)")["endUserAgreementConsent"]["accepted"].asBoolean())
    }

    @Test
    fun `a user's personal data is exported as CSV and erased`() {
        val id = newUser("pat", "Pat Smith")
        // The export is CSV, not JSON, so it goes through call instead of ok.
        val csv = call("/users/$id/data")
        assertTrue(csv.body().contains("\"Name\",\"Pat Smith\""), csv.body())
        post("/users/$id/data/erase?fields=id")
        assertFalse(call("/users/$id/data").body().contains("Pat Smith"))
    }

    @Test
    fun `two-factor authentication is set up at once or waits for a code`() {
        val id = newUser("tfa")
        // The key is answered both when confirm is false and when it is true.
        assertTrue(post("/users/$id/twoFactorAuthentication?fields=secretKey", """{"confirm":false}""")["secretKey"].asText().isNotEmpty())
        assertTrue(post("/users/$id/twoFactorAuthentication?fields=secretKey", """{"confirm":true}""")["secretKey"].asText().isNotEmpty())
        // The test expects a made-up code to be refused with 400.
        assertEquals(400, call("/users/$id/twoFactorAuthentication/confirm", "POST", """{"code":1}""").statusCode())
    }

    @Test
    fun `a user's links list and change its details, groups, roles, keys, passwords, tokens, licences and favourites`() {
        val id = userWithPassword("linda", "Linda-Pass-1")
        assertTrue(ok("/users/$id/userdetails?fields=login")["userdetails"].any { it["login"]?.asText() == "linda" })
        assertEquals(0, ok("/users/$id/groups?fields=id")["groups"].size())
        // A group the user is not in answers 404 under the user's groups.
        assertEquals(404, call("/users/$id/groups/no-such-group").statusCode())
        assertEquals(0, ok("/users/$id/transitivegroups?fields=id")["transitivegroups"].size())
        val group = registeredUsersGroup()
        post("/users/$id/groups", """{"id":"$group"}""")
        assertEquals(listOf(group), ok("/users/$id/groups?fields=id")["groups"].map { it["id"].asText() })
        assertEquals(DefaultUserGroup.REGISTERED_USERS, ok("/users/$id/groups/$group?fields=name")["name"].asText())
        ok("/users/$id/groups/$group", "DELETE")
        assertEquals(0, ok("/users/$id/groups?fields=id")["groups"].size())
        // The admin is expected to hold at least one project role. Its first project is reused
        // below for the role grant and the favourite.
        val project = ok("/users/me/projectroles?fields=project(id)")["projectroles"][0]["project"]["id"].asText()
        val role = ok("/roles?fields=id,key")["roles"].first { it["key"].asText() == "system-admin" }["id"].asText()
        val projectRole = post("/users/$id/projectroles?fields=id", """{"role":{"id":"$role"},"project":{"id":"$project"}}""")["id"].asText()
        // The transitive list includes a role given directly.
        assertTrue(ok("/users/$id/transitiveprojectroles?fields=role(key)")["transitiveprojectroles"].any { it["role"]["key"].asText() == "system-admin" })
        ok("/users/$id/projectroles/$projectRole", "DELETE")
        assertEquals(0, ok("/users/$id/projectroles?fields=id")["projectroles"].size())
        val key = "ssh-ed25519 AAAAC3NzaC1lZDI1NTE5AAAAIOMqqnkVzrm0SdG6UOoqKLsabgH5C9okWi0dh2l9GKJl linda@test"
        // The fingerprint answered on creation is the key used to delete. q encodes it because it
        // goes into a path segment.
        val fingerPrint = post("/users/$id/sshpublickeys?fields=fingerPrint", """{"data":"$key"}""")["fingerPrint"].asText()
        ok("/users/$id/sshpublickeys/${q(fingerPrint)}", "DELETE")
        assertEquals(0, ok("/users/$id/sshpublickeys?fields=fingerPrint")["sshpublickeys"].size())
        // The generated password is answered only in this creation response.
        val appPassword = post("/users/$id/applicationPasswords?fields=id,password", """{"name":"ci"}""")
        assertTrue(appPassword["password"].asText().isNotEmpty())
        ok("/users/$id/applicationPasswords/${appPassword["id"].asText()}", "DELETE")
        // A new user has no tokens, scopes or licences.
        assertEquals(0, ok("/users/$id/refreshtokens?fields=id")["refreshtokens"].size())
        assertEquals(0, ok("/users/$id/permanenttokens?fields=id")["permanenttokens"].size())
        assertEquals(0, ok("/users/$id/approvedscopes?fields=id")["approvedscopes"].size())
        assertEquals(0, ok("/users/$id/licenses?fields=id")["licenses"].size())
        post("/users/$id/favoriteprojects", """{"id":"$project"}""")
        assertEquals(project, ok("/users/$id/favoriteprojects?fields=id")["favoriteprojects"][0]["id"].asText())
    }

    @Test
    fun `a project role given or taken takes effect at once`() {
        val id = userWithPassword("rory", "Rory-Pass-1")
        val project = ok("/users/me/projectroles?fields=project(id)")["projectroles"][0]["project"]["id"].asText()
        val role = ok("/roles?fields=id,key")["roles"].first { it["key"].asText() == "system-admin" }["id"].asText()
        // This makes a user with rory's own credentials and returns only the status.
        fun makeUser(login: String) = call("/users", "POST", """{"login":"$login"}""", "rory", "Rory-Pass-1").statusCode()
        assertEquals(403, makeUser("by-rory"))
        val projectRole = post("/users/$id/projectroles?fields=id", """{"role":{"id":"$role"},"project":{"id":"$project"}}""")["id"].asText()
        // The grant works on the very next request, with no restart or wait in between.
        assertEquals(200, makeUser("by-rory"))
        ok("/users/$id/projectroles/$projectRole", "DELETE")
        // A fresh login is used because by-rory now exists. A duplicate would answer 400, so a 403
        // here can only come from the missing permission.
        assertEquals(403, makeUser("by-rory2"))
    }

    @Test
    fun `an application password signs its user in with HTTP Basic until it is removed`() {
        val id = newUser("apu")
        val appPassword = post("/users/$id/applicationPasswords?fields=id,password", """{"name":"ci"}""")
        // apu has no password of its own, so only the application password can sign it in.
        assertEquals("apu", json.readTree(call("/users/me?fields=login", login = "apu", password = appPassword["password"].asText()).body())["login"].asText())
        ok("/users/$id/applicationPasswords/${appPassword["id"].asText()}", "DELETE")
        assertEquals(401, call("/users/me", login = "apu", password = appPassword["password"].asText()).statusCode())
    }

    @Test
    fun `a permanent token is made, its secret answered once, and signs its user in as Bearer until it is removed`() {
        val id = newUser("pete")
        val token = post("/users/$id/permanenttokens?fields=id,token", """{"name":"script"}""")
        // The request is built by hand because call always sends Basic credentials. The same
        // request is sent again after the delete.
        val bearer = HttpRequest.newBuilder(URI.create("http://localhost:${start.port}/hub/api/rest/users/me?fields=login"))
            .header("Authorization", "Bearer ${token["token"].asText()}").build()
        assertEquals("pete", json.readTree(http.send(bearer, HttpResponse.BodyHandlers.ofString()).body())["login"].asText())
        // Listing the tokens never gives back the secret, even when it is asked for.
        assertFalse(ok("/users/$id/permanenttokens?fields=id,token")["permanenttokens"][0].has("token"))
        ok("/users/$id/permanenttokens/${token["id"].asText()}", "DELETE")
        assertEquals(401, http.send(bearer, HttpResponse.BodyHandlers.ofString()).statusCode())
    }

    @Test
    fun `refused requests - an unknown id, a duplicate login, a plain user calling an admin job, a bad query`() {
        assertEquals(404, call("/users/no-such-id").statusCode())
        newUser("dup")
        // A second user with an existing login is refused with 400.
        assertEquals(400, call("/users", "POST", """{"login":"dup"}""").statusCode())
        userWithPassword("plain", "Plain-Pass-1")
        // A plain user can read itself, which shows its password works, so the 403 below comes
        // from permissions.
        assertEquals(200, call("/users/me?fields=login", login = "plain", password = "Plain-Pass-1").statusCode())
        assertEquals(403, call("/users", "POST", """{"login":"by-plain"}""", "plain", "Plain-Pass-1").statusCode())
        // A query on an unknown field is refused with 400, not an empty list.
        assertEquals(400, call("/users?query=${q("nosuchfield: x")}").statusCode())
    }

    @Test
    fun `a corrupt SSH public key is refused with the parser's error code`() {
        val id = newUser("kim")
        // These pairs hold a key to post and the error code expected for it. The first is a type
        // alone, and the second has a body part that is not a key.
        val keys = listOf("ssh-rsa" to "CORRUPT_OPENSSH_PUBLIC_KEY_STRING", "ssh-rsa AAAAnotakey x" to "CORRUPT_BYTE_ARRAY_ON_READ")
        for ((key, code) in keys) {
            val response = call("/users/$id/sshpublickeys", "POST", """{"data":"$key"}""")
            assertEquals(400, response.statusCode(), response.body())
            assertEquals(code, json.readTree(response.body())["error"].asText())
        }
        // Neither refused key was stored.
        assertEquals(0, ok("/users/$id/sshpublickeys?fields=fingerPrint")["sshpublickeys"].size())
    }
}
