/*
 * Runs one hub for the whole class, on a temporary data directory, with a mail catcher, and drives
 * it over HTTP both as a browser and as a REST client. send targets the REST base, browse fetches
 * any address, and submit posts a page's first form. Other helpers read a redirect's Location, its
 * query parameters and the SSO cookie. login, register, code and token chain into the full code
 * flow. Users created by one test remain for the others, so each test picks its own login names,
 * and module settings that are switched off are switched back in finally blocks.
 */
package jetbrains.jetpass.oauth2.server

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.jetbrains.bundle.start.BundleStart
import com.jetbrains.bundle.start.MailCatcher
import com.jetbrains.bundle.start.startProgram
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.util.Base64
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.apache.commons.lang.StringEscapeUtils.unescapeHtml

/** Logins to the hub as the start hosts it: the login pages' posts, the OAuth 2.0 code flow they end in, and the auth modules' REST API. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class LoginFlowTest {
    /**
     * A default HttpClient follows no redirects, so each 303 reaches the test and location can
     * read it.
     */
    private val http = HttpClient.newHttpClient()
    private val json = ObjectMapper()
    /**
     * Collects the mails the hub sends; the verification, restore and invite tests read links and
     * codes from them.
     */
    private val smtp = MailCatcher()
    private val mails = smtp.mails
    private lateinit var dataDir: Path
    /**
     * Both lateinit fields are set in startHub before any test runs.
     */
    private lateinit var start: BundleStart
    /**
     * Used both for password logins and for the Basic credentials of asAdmin.
     */
    private val admin = "admin" to "PleaseChangeMyPassword1"

    /**
     * PER_CLASS lets these lifecycle methods be instance methods that share the fields with the
     * tests.
     */
    @BeforeAll
    fun startHub() {
        smtp.start()
        dataDir = Files.createTempDirectory("hub-login")
        start = startProgram(dataDir)
    }

    @AfterAll
    fun stopHub() {
        // Stops in the reverse of the start order, then deletes the data directory.
        start.stop()
        smtp.stop()
        dataDir.toFile().deleteRecursively()
    }

    private val rest get() = "http://localhost:${start.port}/hub/api/rest"
    private val callback get() = "http://localhost:${start.port}/hub/callback"
    /**
     * Asks for a code for the client hub with state s1, returning to the callback. code checks for
     * that state, and token sends the same callback.
     */
    private val authQuery get() = "response_type=code&client_id=hub&state=s1&redirect_uri=${q(callback)}"

    /**
     * Encodes for query strings and form bodies alike.
     */
    private fun q(text: String) = URLEncoder.encode(text, Charsets.UTF_8)

    /**
     * A form wins over a body and is always a POST; a JSON body uses the given method or POST; a
     * method alone sends no body; with none of these the request is a GET. Only the values are
     * encoded, not the keys.
     */
    private fun send(path: String, form: Map<String, String>? = null, cookie: String? = null, authorization: String? = null,
                     body: String? = null, method: String? = null): HttpResponse<String> {
        val builder = HttpRequest.newBuilder(URI.create(rest + path))
        cookie?.let { builder.header("Cookie", it) }
        authorization?.let { builder.header("Authorization", it) }
        when {
            form != null -> builder.header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form.entries.joinToString("&") { "${it.key}=${q(it.value)}" }))
            body != null -> builder.header("Content-Type", "application/json").method(method ?: "POST", HttpRequest.BodyPublishers.ofString(body))
            method != null -> builder.method(method, HttpRequest.BodyPublishers.noBody())
        }
        return http.send(builder.build(), HttpResponse.BodyHandlers.ofString())
    }

    private fun asAdmin(path: String, body: String? = null, method: String? = null) =
        send(path, body = body, method = method, authorization = "Basic " + Base64.getEncoder().encodeToString("${admin.first}:${admin.second}".toByteArray()))

    /**
     * Fails the test unless the response is a 303 redirect, showing the body as the message.
     */
    private fun HttpResponse<String>.location(): URI {
        assertEquals(303, statusCode(), body())
        return URI.create(headers().firstValue("Location").get())
    }

    /**
     * Takes the first parameter of that name from the raw query and decodes it; a parameter with
     * no value gives null.
     */
    private fun URI.param(name: String): String? = rawQuery?.split('&')?.map { it.split('=', limit = 2) }
        ?.firstOrNull { it[0] == name }?.getOrNull(1)?.let { URLDecoder.decode(it, Charsets.UTF_8) }

    /** The SSO cookie the response sets, as a request sends it back. */
    private fun HttpResponse<String>.ssoCookie(): String? = headers().allValues("Set-Cookie")
        .firstOrNull { it.startsWith("CASTGC=") && !it.startsWith("CASTGC=;") }?.substringBefore(';')

    /** A page (or any address) as a browser gets it, with the cookie. */
    private fun browse(uri: URI, cookie: String? = null): HttpResponse<String> =
        http.send(HttpRequest.newBuilder(uri).apply { cookie?.let { header("Cookie", it) } }.build(), HttpResponse.BodyHandlers.ofString())

    /** Posts the page's first form as a browser does: its hidden fields and the ones filled in. */
    private fun submit(page: HttpResponse<String>, fields: Map<String, String>): HttpResponse<String> {
        // The page must have loaded, with a 200 status, before its form can be read.
        assertEquals(200, page.statusCode(), page.body())
        // Only a form written exactly as method then action is found, and the first one wins; !!
        // fails the test when the page has none.
        val (action, inside) = Regex("""<form method="post" action="([^"]*)">(.*?)</form>""", RegexOption.DOT_MATCHES_ALL).find(page.body())!!.destructured
        val hidden = Regex("""type="hidden" name="([^"]*)" value="([^"]*)"""").findAll(inside).associate { unescapeHtml(it.groupValues[1]) to unescapeHtml(it.groupValues[2]) }
        // Filled fields override hidden fields with the same name, because the right-hand map wins
        // in +.
        return http.send(HttpRequest.newBuilder(URI.create(unescapeHtml(action))).header("Content-Type", "application/x-www-form-urlencoded")
            .POST(HttpRequest.BodyPublishers.ofString((hidden + fields).entries.joinToString("&") { "${it.key}=${q(it.value)}" })).build(), HttpResponse.BodyHandlers.ofString())
    }

    /**
     * Posts straight to the interactive login endpoint, skipping the page, with the authorization
     * request in its query.
     */
    private fun login(username: String, password: String) =
        send("/oauth2/interactive/login?$authQuery", mapOf("username" to username, "password" to password, "rememberMe" to "false"))

    private fun register(login: String, password: String) = send("/oauth2/interactive/register?$authQuery",
        mapOf("email" to "$login@example.com", "login" to login, "name" to login, "password" to password, "rememberMe" to "true"))

    /** The code the authorization endpoint gives the session of the cookie. */
    private fun code(cookie: String): String {
        // The first 303 from the authorization endpoint with a live session must already point at
        // the callback.
        val back = send("/oauth2/auth?$authQuery", cookie = cookie).location()
        assertTrue(back.toString().startsWith(callback), back.toString())
        assertEquals("s1", back.param("state"))
        return back.param("code")!!
    }

    /**
     * Sends the same callback and client as authQuery, so a code from code() matches.
     */
    private fun token(code: String): HttpResponse<String> = send("/oauth2/token",
        mapOf("grant_type" to "authorization_code", "code" to code, "redirect_uri" to callback, "client_id" to "hub"))

    private fun me(accessToken: String): JsonNode {
        val response = send("/users/me?fields=login", authorization = "Bearer $accessToken")
        assertEquals(200, response.statusCode(), response.body())
        return json.readTree(response.body())
    }

    /**
     * Searches only the first 100 users; first throws when the login is missing.
     */
    private fun userId(login: String): String =
        json.readTree(asAdmin("/users?fields=id,login&\$top=100").body())["users"].first { it["login"].asText() == login }["id"].asText()

    /**
     * The built-in module is found by its name, Hub.
     */
    private fun coreModule(): JsonNode = json.readTree(asAdmin("/authmodules?fields=id,name,type,registrationEnabled,passwordRestoreEnabled").body())["authmodules"]
        .first { it["name"].asText() == "Hub" }

    /**
     * The JSON must name its type, and only the given settings are sent.
     */
    private fun configureCore(settings: String) =
        assertEquals(200, asAdmin("/authmodules/${coreModule()["id"].asText()}", """{"type":"CoreauthmoduleJSON",$settings}""").statusCode())

    @Test
    fun `a password login ends in a code, the code is traded for a token, and the token reads the user`() {
        val afterLogin = login(admin.first, admin.second)
        val cookie = afterLogin.ssoCookie()!!
        // A password login answers with the session cookie and a redirect to the authorization
        // endpoint, not to the client.
        assertTrue(afterLogin.location().path.endsWith("/oauth2/auth"))
        val token = token(code(cookie))
        assertEquals(200, token.statusCode(), token.body())
        val answer = json.readTree(token.body())
        assertEquals("Bearer", answer["token_type"].asText())
        assertEquals("admin", me(answer["access_token"].asText())["login"].asText())
    }

    @Test
    fun `a browser goes from the authorization URL to the login page, posts its form and lands at the redirect URI with a code`() {
        // Without a cookie, the authorization URL redirects to the login page, which is then
        // loaded.
        val loginPage = browse(send("/oauth2/auth?$authQuery").location())
        assertTrue(loginPage.uri().path.endsWith("/hub/auth/login"), loginPage.uri().toString())
        val loggedIn = submit(loginPage, mapOf("username" to admin.first, "password" to admin.second))
        // The login form's redirect is followed with the new cookie, which leads through
        // authorization to the callback.
        val back = browse(loggedIn.location(), loggedIn.ssoCookie()).location()
        assertTrue(back.toString().startsWith(callback), back.toString())
        assertEquals("s1", back.param("state"))
        assertEquals(200, token(back.param("code")!!).statusCode())
        // The same login page is posted again, and its hidden fields still lead back to the login
        // page with the error.
        val wrong = browse(submit(loginPage, mapOf("username" to admin.first, "password" to "wrong")).location())
        assertTrue("auth-wrong-credentials" in wrong.body(), wrong.body())
    }

    /**
     * Two codes from one cookie show that the session is reused without another login.
     */
    @Test
    fun `the SSO cookie gives codes without a login until a silent logout ends it, and a browser without it goes to the login page`() {
        val cookie = login(admin.first, admin.second).ssoCookie()!!
        assertNotNull(code(cookie))
        assertNotNull(code(cookie))
        val loggedOut = send("/oauth2/auth?$authQuery&request_credentials=SILENT_LOGOUT", cookie = cookie)
        assertTrue(loggedOut.location().toString().startsWith(callback))
        // Max-Age=0 is the removal value the server uses to clear the cookie.
        assertTrue(loggedOut.headers().allValues("Set-Cookie").any { it.startsWith("CASTGC=;") && it.contains("Max-Age=0") })
        // The browser still sends the old cookie value, but the server-side session is gone, so
        // the request goes to the login page with the client id kept.
        val toLogin = send("/oauth2/auth?$authQuery", cookie = cookie).location()
        assertTrue(toLogin.path.endsWith("/hub/auth/login"), toLogin.toString())
        assertEquals("hub", toLogin.param("client_id"))
    }

    @Test
    fun `a user registers and logs in, unless the module has registration off`() {
        val registered = register("rita", "rita-secret-1")
        // A successful registration logs the user in, and redirects to the authorization endpoint
        // like a login does.
        assertTrue(registered.location().path.endsWith("/oauth2/auth"))
        assertEquals("rita", me(json.readTree(token(code(registered.ssoCookie()!!)).body())["access_token"].asText())["login"].asText())
        assertNotNull(login("rita", "rita-secret-1").ssoCookie())

        // While registration is off, the refused registration must leave no account, so a later
        // login gives no cookie.
        configureCore(""""registrationEnabled":false""")
        try {
            val refused = register("ron", "ron-secret-1")
            assertEquals("auth-registration-disabled", refused.location().param("message"))
            assertNull(refused.ssoCookie())
            assertNull(login("ron", "ron-secret-1").ssoCookie())
        } finally {
            configureCore(""""registrationEnabled":true""")
        }
    }

    @Test
    fun `a user registers on the registration page, and a second registration of a taken login is refused`() {
        val loginPage = browse(send("/oauth2/auth?$authQuery").location()).body()
        // The login page's Register link is followed, so the registration page carries the same
        // authorization request.
        val page = browse(URI.create(unescapeHtml(Regex("""<a href="([^"]*)">Register</a>""").find(loginPage)!!.groupValues[1])))
        val registered = submit(page, mapOf("email" to "tina@example.com", "login" to "tina", "name" to "Tina", "password" to "tina-secret-1"))
        assertEquals("tina", me(json.readTree(token(code(registered.ssoCookie()!!)).body())["access_token"].asText())["login"].asText())
        val taken = register("tina", "tina-secret-2")
        // A taken login sends the browser back to the registration page with the error, and gives
        // no cookie.
        assertEquals("not-unique-field", taken.location().param("message"))
        assertTrue(taken.location().path.endsWith("/hub/auth/register"))
        assertNull(taken.ssoCookie())
        assertNull(login("tina", "tina-secret-2").ssoCookie())
        // Counts every login that starts with tina, to check that the refused registration added
        // no account.
        assertEquals(1, json.readTree(asAdmin("/users?fields=login&\$top=100").body())["users"].count { it["login"].asText().startsWith("tina") })
    }

    @Test
    fun `the verification mail's link verifies the registered email, and a used link ends on the error page`() {
        register("vera", "vera-secret-1")
        // Takes the last mail to the address; the link pattern stops at a quote, whitespace or
        // "<".
        val link = URI.create(Regex("""http://[^"\s<]*/verify/[0-9a-f-]+""").find(mails.last { it.startsWith("vera@example.com") })!!.value)
        assertTrue("vera@example.com" in browse(link).body())
        val email = json.readTree(asAdmin("/users/${userId("vera")}?fields=profile(email(email,verified))").body())["profile"]["email"]
        assertEquals("vera@example.com" to true, email["email"].asText() to email["verified"].asBoolean())
        // A second use of the link redirects to the error page, which shows the invalid-code
        // message.
        val used = browse(link).location()
        assertTrue(used.path.endsWith("/hub/error"), used.toString())
        assertTrue("email-verification-code-invalid" in browse(used).body())
    }

    @Test
    fun `a forgotten password is restored by the code that is mailed, unless the module has restore off`() {
        register("paula", "paula-secret-1")
        // Asking for a restore redirects back with a message saying the mail was sent.
        val asked = send("/oauth2/interactive/restore?$authQuery", mapOf("email" to "paula@example.com"))
        assertEquals("auth-password-restore-sent", asked.location().param("message"))
        val mail = mails.last { it.startsWith("paula@example.com") }
        val code = Regex("/auth/restore/([0-9a-f-]+)").find(mail)!!.groupValues[1]
        // The restore page is loaded with the mailed code plus the authorization query, and its
        // form is posted with the new password.
        val restored = submit(browse(URI.create("http://localhost:${start.port}/hub/auth/restore/$code?$authQuery")), mapOf("password" to "paula-secret-2"))
        assertNotNull(restored.ssoCookie())
        assertNull(login("paula", "paula-secret-1").ssoCookie())
        assertNotNull(login("paula", "paula-secret-2").ssoCookie())
        // The code used a moment ago is refused, which shows a restore code works only once.
        assertEquals("password-restore-error", send("/oauth2/interactive/restore/$code", mapOf("password" to "x", "rememberMe" to "false")).location().param("message"))

        configureCore(""""passwordRestoreEnabled":false""")
        try {
            val refused = send("/oauth2/interactive/restore", mapOf("email" to "paula@example.com"))
            assertEquals("auth-password-restore-disabled", refused.location().param("message"))
        } finally {
            configureCore(""""passwordRestoreEnabled":true""")
        }
    }

    @Test
    fun `an invited user accepts the invitation with a password and is logged in`() {
        // An empty body with a POST makes the invitation, and the mail to the address carries the
        // invite code.
        assertEquals(200, asAdmin("/users/invite?email=${q("ivan@example.com")}&fields=login", "").statusCode())
        val mail = mails.last { it.startsWith("ivan@example.com") }
        val code = Regex("/invite/([0-9a-f-]+)").find(mail)!!.groupValues[1]
        // The interactive invite link redirects to the invite page for the same code.
        val page = send("/oauth2/interactive/invite/$code?client_id=hub&userId=x").location()
        assertTrue(page.path.contains("/auth/invite/$code"))
        val accepted = submit(browse(page), mapOf("password" to "ivan-secret-1"))
        assertNotNull(accepted.ssoCookie(), accepted.headers().map().toString())
        assertNotNull(login("ivan@example.com", "ivan-secret-1").ssoCookie())
        // Once the invitation is accepted, the same link answers with an invalid-code message.
        val unknown = send("/oauth2/interactive/invite/$code?client_id=hub&userId=x").location()
        assertEquals("invite-code-invalid", unknown.param("message"))
    }

    /**
     * passwordRestoreEnabled is switched back at once, since later tests need restore on.
     */
    @Test
    fun `the auth modules are listed and configured through the REST API, the built-in one is neither created nor deleted, nor takes reCAPTCHA without its keys`() {
        val core = coreModule()
        assertEquals("CoreauthmoduleJSON", core["type"].asText())
        configureCore(""""passwordRestoreEnabled":false""")
        assertEquals(false, coreModule()["passwordRestoreEnabled"].asBoolean())
        configureCore(""""passwordRestoreEnabled":true""")
        val captcha = asAdmin("/authmodules/${core["id"].asText()}", """{"type":"CoreauthmoduleJSON","captchaEnabled":true}""")
        // reCAPTCHA cannot be turned on while its keys are missing.
        assertTrue(captcha.statusCode() >= 400 && "auth-recaptcha-key-missing" in captcha.body(), captcha.body())
        assertTrue(asAdmin("/authmodules", """{"type":"CoreauthmoduleJSON","name":"Second"}""").statusCode() >= 400)
        assertTrue(asAdmin("/authmodules/${core["id"].asText()}", method = "DELETE").statusCode() >= 400)
        assertEquals("Hub", coreModule()["name"].asText())
        // The module list needs credentials.
        assertEquals(401, send("/authmodules").statusCode())
    }

    @Test
    fun `a wrong password, a banned user, an unknown client and a redirect URI on another host are refused`() {
        val wrong = login(admin.first, "wrong")
        assertEquals("auth-wrong-credentials", wrong.location().param("message"))
        assertTrue(wrong.location().path.endsWith("/hub/auth/login"))
        assertEquals("hub", wrong.location().param("client_id"))
        assertNull(wrong.ssoCookie())

        register("bob", "bob-secret-1")
        val bob = userId("bob")
        // Banning happens after registration, so the refused login below is due to the ban, not to
        // bad credentials.
        assertEquals(200, asAdmin("/users/$bob", """{"banned":true}""").statusCode())
        assertNull(login("bob", "bob-secret-1").ssoCookie())

        val unknownClient = send("/oauth2/auth?response_type=code&client_id=nobody&redirect_uri=${q(callback)}").location()
        assertEquals("oauth2-unknown-client", unknownClient.param("message"))
        val elsewhere = send("/oauth2/auth?response_type=code&client_id=hub&redirect_uri=${q("http://example.org/")}").location()
        assertEquals("oauth2-wrong-redirect-uri", elsewhere.param("message"))
        // svc-r allows only its base URL, and the loop checks two URIs that start with that text
        // but name another host.
        asAdmin("/services", """{"id":"svc-r","name":"Redirects","baseUrls":["http://app.example.com"]}""")
        for (otherHost in listOf("http://app.example.com.example.org/", "http://app.example.com@example.org/")) {
            val redirect = send("/oauth2/auth?response_type=code&client_id=svc-r&redirect_uri=${q(otherHost)}").location()
            assertEquals("oauth2-wrong-redirect-uri", redirect.param("message"), otherHost)
        }
    }

    @Test
    fun `a code is traded once and only by its client with its redirect URI`() {
        val cookie = login(admin.first, admin.second).ssoCookie()!!
        val code = code(cookie)
        // A wrong redirect URI is refused, and the second call below shows that the refused code
        // is gone as well.
        val wrongUri = send("/oauth2/token", mapOf("grant_type" to "authorization_code", "code" to code, "redirect_uri" to "$callback/x", "client_id" to "hub"))
        assertEquals(400, wrongUri.statusCode())
        assertEquals(400, token(code).statusCode(), "a code refused once is gone")
        val second = code(cookie)
        // The first trade of a new code succeeds; repeating it gives invalid_grant.
        assertEquals(200, token(second).statusCode())
        assertEquals("invalid_grant", json.readTree(token(second).body())["error"].asText())
        assertEquals("unsupported_grant_type", json.readTree(send("/oauth2/token", mapOf("grant_type" to "password")).body())["error"].asText())
    }

    @Test
    fun `a service the admin makes signs in with its id and secret alone, and its id stays its own`() {
        val service = """{"id":"svc-1","name":"Service One","secret":"s3cret"}"""
        val created = asAdmin("/services?fields=id,trusted", service)
        assertEquals(200, created.statusCode(), created.body())
        // A service created by the admin is reported as trusted, and a second creation with the
        // same id answers 409.
        assertTrue(json.readTree(created.body())["trusted"].asBoolean())
        assertEquals(409, asAdmin("/services", service).statusCode())
        fun grant(secret: String) = send("/oauth2/token", mapOf("grant_type" to "client_credentials"),
            authorization = "Basic " + Base64.getEncoder().encodeToString("svc-1:$secret".toByteArray()))
        assertEquals("invalid_client", json.readTree(grant("wrong").body())["error"].asText())
        val token = json.readTree(grant("s3cret").body())["access_token"].asText()
        // The service's own token, with no user, reads the services API, and without a token the
        // request is refused.
        assertEquals(200, send("/services/hub?fields=name", authorization = "Bearer $token").statusCode())
        assertEquals(401, send("/services/hub?fields=name").statusCode())
        assertEquals(200, send("/settings/public?fields=id").statusCode(), "the public settings need no sign-in")
    }

    @Test
    fun `too many wrong passwords throttle the username, the right one too`() {
        register("tom", "tom-secret-1")
        // Ten wrong passwords all get the plain wrong-credentials error before the throttle
        // refuses the right one.
        repeat(10) { assertEquals("auth-wrong-credentials", login("tom", "wrong").location().param("message")) }
        val throttled = login("tom", "tom-secret-1")
        assertEquals("hub-throttling-rate-exceeded", throttled.location().param("message"))
        assertNull(throttled.ssoCookie())
    }

    @Test
    fun `a user who must change the password gets a restore code instead of a session, and is logged in with the new password`() {
        register("chris", "chris-secret-1")
        val details = json.readTree(asAdmin("/users/${userId("chris")}?fields=details(id)").body())["details"][0]["id"].asText()
        // Setting the flag on the user's login details makes the next login go to the restore page
        // instead of opening a session.
        assertEquals(200, asAdmin("/userdetails/$details", """{"type":"LoginuserdetailsJSON","passwordChangeRequired":true}""").statusCode())
        val asked = login("chris", "chris-secret-1")
        assertNull(asked.ssoCookie())
        // The restore code is read from the redirect's path, which still carries the client id.
        val code = Regex("/auth/restore/([0-9a-f-]+)").find(asked.location().path)!!.groupValues[1]
        assertEquals("hub", asked.location().param("client_id"))
        val changed = send("/oauth2/interactive/restore/$code?$authQuery", mapOf("password" to "chris-secret-2", "rememberMe" to "false"))
        assertEquals("chris", me(json.readTree(token(code(changed.ssoCookie()!!)).body())["access_token"].asText())["login"].asText())
        assertNotNull(login("chris", "chris-secret-2").ssoCookie())
    }

    @Test
    fun `the built-in module's require-password-change operation over REST makes the password users change their passwords`() {
        register("olga", "olga-secret-1")
        val core = coreModule()["id"].asText()
        assertEquals(200, asAdmin("/authmodules/$core/requirePasswordChange", "").statusCode())
        val adminDetails = json.readTree(asAdmin("/users/${userId("admin")}?fields=details(id)").body())["details"][0]["id"].asText()
        // The operation flags admin too, so admin's flag is cleared here so that later tests can
        // still log in as admin.
        assertEquals(200, asAdmin("/userdetails/$adminDetails", """{"type":"LoginuserdetailsJSON","passwordChangeRequired":false}""").statusCode())
        assertTrue("/auth/restore/" in login("olga", "olga-secret-1").location().path)
        // An operation name the module does not know is refused with an error.
        val unknown = asAdmin("/authmodules/$core/nothing", "")
        assertTrue(unknown.statusCode() >= 400 && "rest-extension-operation-not-found" in unknown.body(), unknown.body())
    }

    @Test
    fun `the legacy CAS landings answer their icons, and 404 while no GitHub or Google module is active`() {
        val icon = http.send(HttpRequest.newBuilder(URI.create("$rest/cas/github/icon")).build(), HttpResponse.BodyHandlers.ofByteArray())
        assertEquals("image/png", icon.headers().firstValue("Content-Type").get())
        // Bytes 1 to 3 of any PNG file's signature spell "PNG".
        assertEquals("PNG", String(icon.body(), 1, 3))
        // The landing answers 404 because no Google module is active.
        assertEquals(404, send("/cas/google/landing?$authQuery").statusCode())
    }
}
