/*
 * Starts one hub for the whole class, with a temporary data folder, a local mail catcher, custom
 * translation files and a local HTTP server that answers update checks. The tests drive the REST
 * API over HTTP as the default admin with basic authentication: call returns raw responses, and
 * json checks for a 200 and parses the body. All tests share the one hub and its data, so each
 * makes its own users and roles under distinct names. Work the hub finishes in the background (the
 * update check, the backup and the duplicate search) is polled every 200 ms, up to 50 times.
 */
package jetbrains.hub.server

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.jetbrains.bundle.start.BundleStart
import com.jetbrains.bundle.start.MailCatcher
import com.jetbrains.bundle.start.startProgram
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.util.Base64
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

/**
 * The hub's admin jobs as the start hosts it: settings, roles, user details, the access view, duplicate users and
 * query assist; the SMTP server, the custom translations and the update server are set to this machine.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class HubAdminTest {
    private val http = HttpClient.newHttpClient()
    private val mapper = ObjectMapper()
    private val dataDir = Files.createTempDirectory("hub-admin")
    /**
     * The catcher records each received mail as text. The tests match a mail by its start (the
     * recipient and a newline) and by the subject or body it contains.
     */
    private val smtp = MailCatcher()
    private val mails = smtp.mails
    private lateinit var start: BundleStart
    /**
     * Port 0 lets the system pick a free port, which is read back from address when the update URL
     * is built. A response length of 0 makes the body chunked, so UPDATE can be written without
     * stating its size.
     */
    private val updateServer = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
        createContext("/update") { exchange -> exchange.sendResponseHeaders(200, 0); exchange.responseBody.use { it.write(UPDATE.toByteArray()) } }
    }

    @BeforeAll
    fun startHub() {
        // The mail and update servers start before the hub, so they answer from its first request.
        smtp.start()
        updateServer.start()
        // The templates folder sits under xx_YY, so "../hub.json" resolved against it lands in the
        // locale folder itself.
        val locale = Files.createDirectories(dataDir.resolve("translations/xx_YY/templates"))
        Files.writeString(locale.resolve("../hub.json"), """{"Users":"Yusers"}""")
        Files.writeString(locale.resolve("test_email.ftl"), "Hub test\nThe mail of the hub works.")
        // The escaped dollars keep ${subject} and ${htmlText} as template placeholders instead of
        // Kotlin string templates.
        Files.writeString(locale.resolve("message.ftl"), "\${subject}\n\${htmlText}")
        // Each key becomes a system property under "jetbrains.hub.". For example, update.url
        // becomes jetbrains.hub.update.url, the key CheckForUpdateJob reads. All of them must be
        // set before startProgram.
        mapOf("translation.custom.folder" to "${dataDir.resolve("translations")}", "locale" to "xx_YY", "update.url" to "http://localhost:${updateServer.address.port}/update",
            "license.name" to "Test", "license.key" to "not-a-key").forEach { (key, value) -> System.setProperty("jetbrains.hub.$key", value) }
        start = startProgram(dataDir)
    }

    @AfterAll
    fun stopHub() {
        // Stops in the reverse order of starting. The data folder is deleted last, after the hub
        // no longer writes into it.
        start.stop()
        smtp.stop()
        updateServer.stop(0)
        dataDir.toFile().deleteRecursively()
    }

    /**
     * Every path goes under /hub/api/rest, with the admin's credentials by default, and a missing
     * body sends none. The response is returned whatever its status, so tests can assert on error
     * codes.
     */
    private fun call(method: String, path: String, json: String? = null, login: String = "admin", password: String = "PleaseChangeMyPassword1"): HttpResponse<String> {
        val request = HttpRequest.newBuilder(URI.create("http://localhost:${start.port}/hub/api/rest$path"))
            .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("$login:$password".toByteArray()))
            .header("Content-Type", "application/json")
            .method(method, json?.let { HttpRequest.BodyPublishers.ofString(it) } ?: HttpRequest.BodyPublishers.noBody())
        return http.send(request.build(), HttpResponse.BodyHandlers.ofString())
    }

    /**
     * Fails the test with the method, path and body on any status but 200, then parses the body.
     */
    private fun json(method: String, path: String, body: String? = null): JsonNode {
        val response = call(method, path, body)
        assertEquals(200, response.statusCode(), "$method $path: ${response.body()}")
        return mapper.readTree(response.body())
    }

    /**
     * Takes one field of each element of a JSON array as text; a missing field gives an empty
     * string, because path returns a missing node.
     */
    private fun JsonNode.texts(field: String) = map { it.path(field).asText() }

    /**
     * Read once, on first use, and shared by all tests: the first settings object, with the ids of
     * its licence, backup and SMTP settings.
     */
    private val settingsIds by lazy { json("GET", "/settings?fields=licenseSettings(id),backupSettings(id),smtpSettings(id)&\$top=1").path("settings")[0] }

    /**
     * The login and name are put into the JSON unescaped, so they must be plain text.
     */
    private fun user(login: String, name: String = login) = json("POST", "/users?fields=id", """{"login":"$login","name":"$name"}""").path("id").asText()

    private fun role(key: String) = json("POST", "/roles?fields=id", """{"key":"$key","name":"$key"}""").path("id").asText()

    /**
     * The permissions of the System Admin role with their service ids, read once. The tests treat
     * the service of the first permission as the hub's own.
     */
    private val hubPermissions by lazy {
        json("GET", "/roles?query=${URLEncoder.encode("name: {System Admin}", "UTF-8")}&fields=permissions(id,service(id))").path("roles")[0].path("permissions")
    }

    @Test
    fun `settings give the locales with the custom one, its translation, the update server's update and a backup of the database`() {
        assertTrue("xx_YY" in json("GET", "/settings/locales?fields=name").texts("name"))
        assertEquals("""{"Users":"Yusers"}""", call("GET", "/settings/translation?name=hub.json").body())
        // The update status carries "update" only after the update job has had an answer, so it is
        // polled.
        var update = json("GET", "/settings/updateStatus?fields=update(version,build,downloadUrl)")
        for (attempt in 1..50) {
            if (update.has("update")) break
            Thread.sleep(200)
            update = json("GET", "/settings/updateStatus?fields=update(version,build,downloadUrl)")
        }
        // Compared as JSON trees, so field order does not matter.
        assertEquals(mapper.readTree(UPDATE), update.path("update"))
        assertTrue(json("POST", "/settings/backupData").path("inProgress").asBoolean())
        val backup = settingsIds.path("backupSettings").path("id").asText()
        var saved = emptyList<String>()
        // The backup runs in the background, so its saved archives are polled until one appears;
        // single then requires exactly one.
        for (attempt in 1..50) {
            saved = json("GET", "/settings/$backup?fields=status(inProgress,savedData(name))").path("status").path("savedData").texts("name")
            if (saved.isNotEmpty()) break
            Thread.sleep(200)
        }
        assertTrue(saved.single().endsWith(".tar.gz"), "$saved")
    }

    @Test
    fun `the SMTP settings mail a test to the contact, the message goes out, and a reset turns mail off`() {
        val smtpId = settingsIds.path("smtpSettings").path("id").asText()
        json("POST", "/settings/$smtpId/test?contact=alice@example.com")
        assertTrue(mails.any { it.startsWith("alice@example.com\n") && "Subject: Hub test" in it }, "$mails")
        // The merge gives the merged user the email from the query, so the message to users has a
        // recipient at that address.
        json("POST", "/users/merge?email=ivy%40example.com&fields=id", """[{"id":"${user("ivy")}"},{"id":"${user("ivy2")}"}]""")
        // Verification is not required, so the address from the merge counts even though it was
        // never verified.
        assertEquals(200, call("POST", "/settings/smtp/message?requireEmailVerification=false", """{"subject":"Hello","text":"Hi all"}""").statusCode())
        assertTrue(mails.any { it.startsWith("ivy@example.com\n") && "Subject: Hello" in it && "Hi all" in it }, "$mails")
        // After the reset, mail is off and a test mail is refused with 400.
        json("POST", "/settings/$smtpId/reset")
        assertFalse(json("GET", "/settings/$smtpId?fields=smtpSettings(enabled)").path("smtpSettings").path("enabled").asBoolean())
        assertEquals(400, call("POST", "/settings/$smtpId/test?contact=alice@example.com").statusCode())
        // Mail is turned back on, using the port from the system property jetbrains.hub.smtp.port,
        // which this class does not set. This leaves mail working for the tests that expect it.
        json("POST", "/settings/$smtpId", """{"type":"SmtpSettingsJSON","enabled":true,"host":"localhost","port":${System.getProperty("jetbrains.hub.smtp.port")}}""")
        assertEquals("localhost", json("GET", "/settings/$smtpId?fields=smtpSettings(enabled,host)").path("smtpSettings").path("host").asText())
        assertEquals(200, call("POST", "/settings/$smtpId/test?contact=alice@example.com").statusCode())
    }

    @Test
    fun `the public settings are changed and their reset takes back the login message, the motto and email verification flags and the agreement`() {
        val public = json("GET", "/settings?fields=publicSettings(id)&\$top=1").path("settings")[0].path("publicSettings").path("id").asText()
        val fields = "?fields=publicSettings(loginMessage,hubMottoHidden,emailVerificationRequired,endUserAgreement(enabled))"
        json("POST", "/settings/$public", """{"type":"PublicSettingsJSON","loginMessage":"Hi","hubMottoHidden":true,"emailVerificationRequired":true,"endUserAgreement":{"enabled":true,"text":"Be nice"}}""")
        assertEquals("Hi", json("GET", "/settings/$public$fields").path("publicSettings").path("loginMessage").asText())
        json("POST", "/settings/$public/reset")
        // The expected tree has no login message or agreement text, so the reset must remove them,
        // not just empty them.
        val reset = """{"type":"PublicSettingsJSON","hubMottoHidden":false,"emailVerificationRequired":false,"endUserAgreement":{"enabled":false}}"""
        assertEquals(mapper.readTree(reset), json("GET", "/settings/$public$fields").path("publicSettings"))
    }

    @Test
    fun `a mail that the custom locale has no template of is written from the English one`() {
        // The custom locale has no invitation template, so the mail must contain the English text.
        json("POST", "/users/invite?email=uma%40example.com&fields=login")
        assertTrue(mails.any { it.startsWith("uma@example.com\n") && "invites you" in it }, "$mails")
    }

    @Test
    fun `the licence settings take users and auto-join groups`() {
        val license = settingsIds.path("licenseSettings").path("id").asText()
        val carol = user("carol")
        json("POST", "/settings/$license/users", """{"id":"$carol"}""")
        assertEquals(listOf("carol"), json("GET", "/settings/$license/users?fields=login").path("users").texts("login"))
        assertEquals(0, json("GET", "/settings/$license/autojoingroups?fields=id").path("autojoingroups").size())
        assertEquals(404, call("POST", "/settings/$license/autojoingroups", """{"id":"no-such-group"}""").statusCode())
        val group = registeredUsersGroup()
        json("POST", "/settings/$license/autojoingroups", """{"id":"$group"}""")
        assertEquals(listOf(group), json("GET", "/settings/$license/autojoingroups?fields=id").path("autojoingroups").texts("id"))
    }

    private fun passwordUser(login: String): String {
        val user = user(login)
        // The details body uses the type ids that ObjectMapperResolver registers for details and
        // passwords.
        json("POST", "/users/$user/userdetails?fields=id", """{"type":"LoginuserdetailsJSON","login":"$login","password":{"type":"PlainpasswordJSON","value":"Secret-pass1"}}""")
        return user
    }

    @Test
    fun `revoked login details no longer let their password in`() {
        passwordUser("frank")
        // Logging in succeeds before the revocation, so the later 401 comes from revoking the
        // details.
        assertEquals(200, call("GET", "/users/me?fields=login", null, "frank", "Secret-pass1").statusCode())
        val details = json("GET", "/userdetails?query=${URLEncoder.encode("user: frank", "UTF-8")}&fields=id").path("userdetails")[0].path("id").asText()
        assertEquals(204, call("POST", "/userdetails/$details/revoke").statusCode())
        assertEquals(401, call("GET", "/users/me", null, "frank", "Secret-pass1").statusCode())
    }

    @Test
    fun `roles are made, read, renamed, given permissions one by one or of a service, merged and deleted`() {
        val tester = role("tester")
        // The role is renamed so that the lookup by name finds it under its new name.
        json("POST", "/roles/$tester", """{"name":"Tester"}""")
        assertEquals(tester, json("GET", "/roles/byname/Tester?fields=id").path("id").asText())
        val permission = hubPermissions[0].path("id").asText()
        json("POST", "/roles/$tester/permissions", """{"id":"$permission"}""")
        assertEquals(listOf(permission), json("GET", "/roles/$tester/permissions?fields=id").path("permissions").texts("id"))
        assertEquals(200, call("DELETE", "/roles/$tester/permissions/$permission").statusCode())
        val hub = hubPermissions[0].path("service").path("id").asText()
        // Adding the hub service's permissions must give the role as many permissions as System
        // Admin holds; removing them must leave none.
        assertEquals(hubPermissions.size(), json("POST", "/roles/$tester/servicepermissions?add=true&fields=permissions(id)", """{"id":"$hub"}""").path("permissions").size())
        assertEquals(0, json("POST", "/roles/$tester/servicepermissions?remove=true&fields=permissions(id)", """{"id":"$hub"}""").path("permissions").size())
        assertEquals(404, call("POST", "/roles/$tester/reset", """{"id":"$hub"}""").statusCode(), "the hub has no default role of the key")

        val reviewer = role("reviewer")
        json("POST", "/roles/$reviewer/permissions", """{"id":"$permission"}""")
        // The merged role keeps the first role's id, takes the new name and holds the permission
        // the two shared.
        val merged = json("POST", "/roles/merge?name=Quality&fields=id,name,permissions(id)", """[{"id":"$tester"},{"id":"$reviewer"}]""")
        assertEquals(listOf(tester, "Quality", permission), listOf(merged.path("id").asText(), merged.path("name").asText(), merged.path("permissions")[0].path("id").asText()))
        // The id of the second role now resolves to the first role.
        assertEquals(tester, json("GET", "/roles/$reviewer?fields=id").path("id").asText())
        assertEquals(200, call("DELETE", "/roles/$tester").statusCode())
        assertEquals(404, call("GET", "/roles/$tester").statusCode())
    }

    @Test
    fun `a changed built-in role resets to its built-in permissions`() {
        val keeper = role("keeper") // the admin keeps the permission taken from its role through this one
        val hub = hubPermissions[0].path("service").path("id").asText()
        json("POST", "/roles/$keeper/servicepermissions?add=true", """{"id":"$hub"}""")
        // The first project of the admin's project roles is taken as the global project.
        val global = json("GET", "/users/me/projectroles?fields=project(id)").path("projectroles")[0].path("project").path("id").asText()
        json("POST", "/users/me/projectroles", """{"role":{"id":"$keeper"},"project":{"id":"$global"}}""")
        val systemAdmin = json("GET", "/roles/byname/System%20Admin?fields=id,permissions(id,key)")
        // single requires exactly one permission with this key among System Admin's.
        val groupDelete = systemAdmin.path("permissions").single { it.path("key").asText() == "jetbrains.jetpass.group-delete" }.path("id").asText()
        val adminRole = systemAdmin.path("id").asText()
        assertEquals(200, call("DELETE", "/roles/$adminRole/permissions/$groupDelete").statusCode())
        // The reset must restore the full count, including the permission just deleted.
        assertEquals(hubPermissions.size(), json("POST", "/roles/$adminRole/reset?fields=permissions(id)", """{"id":"$hub"}""").path("permissions").size())
    }

    @Test
    fun `the access view offers a user without the role the role in the project`() {
        val dan = user("dan")
        val auditor = role("auditor")
        val global = json("GET", "/users/me/projectroles?fields=project(id)").path("projectroles")[0].path("project").path("id").asText()
        val options = json("GET", "/accessview/grantoptions/projects/$global/users/$dan/roles/$auditor")
        assertFalse(options.path("hasAccessAlready").asBoolean())
        // The options must come in this order: first a new group, then a grant of the role itself.
        assertEquals(listOf("AddNewGroupOption", "GrantRoleOption"), options.path("options").texts("type"), "$options")
        assertEquals(listOf("Global auditors", auditor), listOf(options.path("options")[0].path("groupName").asText(), options.path("options")[1].path("role").path("id").asText()))
    }

    @Test
    fun `the access view offers a user without a permission the roles that hold it`() {
        val eve = user("eve")
        val inspector = role("inspector")
        val permission = hubPermissions[0].path("id").asText()
        json("POST", "/roles/$inspector/permissions", """{"id":"$permission"}""")
        val global = json("GET", "/users/me/projectroles?fields=project(id)").path("projectroles")[0].path("project").path("id").asText()
        val options = json("GET", "/accessview/grantoptions/projects/$global/users/$eve/permissions/$permission")
        assertFalse(options.path("hasAccessAlready").asBoolean())
        assertTrue(inspector in options.path("options").map { it.path("role").path("id").asText() }, "$options")
    }

    @Test
    fun `a service the admin makes is trusted and verified, and stays trusted after an update`() {
        json("POST", "/services?fields=id", """{"id":"svc-admin","name":"Builds","secret":"s3cret"}""")
        json("POST", "/services/svc-admin", """{"name":"Build server"}""")
        val service = json("GET", "/services/svc-admin?fields=name,trusted,verified")
        // trusted and verified are compared as their text, "true".
        assertEquals(listOf("Build server", "true", "true"), listOf("name", "trusted", "verified").map { service.path(it).asText() })
    }

    @Test
    fun `duplicate users of one name are found and merged into one`() {
        val first = user("erin", "Erin Duplicate")
        val second = user("erin2", "Erin Duplicate")
        // The three reliabilities must be listed in exactly this order.
        assertEquals(listOf("name_email", "email", "something"), json("GET", "/duplicates/users/reliabilities").texts("id"))
        val search = json("POST", "/duplicates/users/search?fields=id", """{"id":"something"}""").path("id").asText()
        var result = json("GET", "/duplicates/users/search/$search?fields=progress(phase),clusters(name,users(id))")
        for (attempt in 1..50) {
            // The search runs in the background until its phase becomes "after".
            if (result.path("progress").path("phase").asText() == "after") break
            Thread.sleep(200)
            result = json("GET", "/duplicates/users/search/$search?fields=progress(phase),clusters(name,users(id))")
        }
        val cluster = result.path("clusters").single { it.path("name").asText() == "Erin Duplicate" }
        assertEquals(2, cluster.path("users").size(), "$result")
        json("POST", "/duplicates/users/search/$search/merge", """{"all":true}""")
        // $top=-1 lists every user, and of the two logins only the first must remain after the
        // merge.
        assertEquals(listOf("erin"), json("GET", "/users?fields=login&\$top=-1").path("users").texts("login").filter { it.startsWith("erin") })
        // The second user's id now resolves to the first user.
        assertEquals(first, json("GET", "/users/$second?fields=id").path("id").asText())
    }

    @Test
    fun `query assist completes on each root`() {
        assertTrue("name" in json("GET", "/roles/queryAssist?query=na&caret=2").path("suggestions").texts("option"))
        assertTrue("user" in json("GET", "/userdetails/queryAssist?query=us&caret=2").path("suggestions").texts("option"))
        assertEquals(200, call("GET", "/users/queryAssist?query=lo&caret=2").statusCode())
        // Settings queries offer no suggestions, but the request still succeeds.
        assertEquals(0, json("GET", "/settings/queryAssist?query=na&caret=2").path("suggestions").size())
    }

    @Test
    fun `an unknown id, a caller without the permission and a bad query are refused`() {
        assertEquals(404, call("GET", "/roles/no-such-role").statusCode())
        assertEquals(404, call("GET", "/settings/no-such-settings").statusCode())
        assertEquals(404, call("GET", "/duplicates/users/search/no-such-search").statusCode())
        // A query that roles cannot run must be answered with 400.
        assertEquals(400, call("GET", "/roles?query=${URLEncoder.encode("owner: me", "UTF-8")}").statusCode())
        passwordUser("grace")
        // This user has a password but no role, so creating a role is refused with 403.
        assertEquals(403, call("POST", "/roles", """{"key":"x","name":"X"}""", "grace", "Secret-pass1").statusCode())
    }
}

/** The update server's answer: a newer version. */
private const val UPDATE = """{"version":"9.9","build":"9901","downloadUrl":"http://localhost/download"}"""
