/*
 * Starts a whole hub program with a mail catcher once for the class, and drives its SAML identity
 * provider over HTTP as a browser and a REST client would. Redirects are not followed, so each
 * test walks the 303 chain by hand. The SAML request goes to the OAuth2 auth endpoint, the login
 * form is posted, and the SSO cookie is carried back to the SAML endpoint, whose page posts the
 * answer to the service provider. Helpers parse that answer and check its signature against the
 * key in the published metadata. All tests share one hub and its database, so each uses its own
 * provider and user names.
 */
package jetbrains.jetpass.rest.saml

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.jetbrains.bundle.start.BundleStart
import com.jetbrains.bundle.start.MailCatcher
import com.jetbrains.bundle.start.startProgram
import java.io.ByteArrayOutputStream
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.security.PublicKey
import java.util.Base64
import java.util.zip.Deflater
import java.util.zip.DeflaterOutputStream
import jetbrains.jetpass.SAMLFacade
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.saml.impl.xd.XdServiceProviderMetadata
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.jetpass.userManagement.persistence.dnq.event.XdEvent
import jetbrains.jetpass.userManagement.persistence.migration.MigrationImpl
import jetbrains.jetpass.xml.unmarshall
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query
import kotlinx.dnq.query.toList
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.opensaml.saml2.core.LogoutResponse
import org.opensaml.saml2.core.Response
import org.opensaml.saml2.core.StatusCode
import org.opensaml.saml2.metadata.EntityDescriptor
import org.opensaml.xml.XMLObject
import org.opensaml.xml.schema.XSString
import org.opensaml.xml.security.SecurityHelper
import org.opensaml.xml.security.keyinfo.KeyInfoHelper
import org.opensaml.xml.signature.SignableXMLObject
import org.opensaml.xml.signature.SignatureValidator

/** The hub as a SAML 2.0 identity provider, under /hub/api/rest/saml2 of the started program. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class SamlIdpTest {
    /**
     * Redirects are never followed, so every 303 and its Location can be asserted step by step.
     */
    private val http = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).build()
    private val json = ObjectMapper()
    private lateinit var dataDir: Path
    private lateinit var start: BundleStart
    /**
     * Collects the mails the hub sends, from which newUser takes the verification link; it is
     * started before the program that sends to it.
     */
    private val smtp = MailCatcher()

    /**
     * The PER_CLASS lifecycle lets these non-static methods run once for the whole class, so every
     * test runs against the same hub.
     */
    @BeforeAll
    fun startHub() {
        smtp.start()
        dataDir = Files.createTempDirectory("hub-saml")
        start = startProgram(dataDir)
    }

    @AfterAll
    fun stopHub() {
        // The program stops before the mail catcher and before its data directory is deleted.
        start.stop()
        smtp.stop()
        dataDir.toFile().deleteRecursively()
    }

    /**
     * A getter rather than a value, because the port is known only after startHub has run.
     */
    private val rest get() = "http://localhost:${start.port}/hub/api/rest"

    /**
     * Sends JSON to the REST API with HTTP Basic credentials, the admin's by default; login = null
     * sends none, as the metadata and 401 checks need.
     */
    private fun call(path: String, method: String = "GET", body: String? = null, login: String? = "admin",
                     password: String = "PleaseChangeMyPassword1"): HttpResponse<String> {
        val builder = HttpRequest.newBuilder(URI.create(rest + path))
            .header("Content-Type", "application/json")
            .method(method, if (body != null) HttpRequest.BodyPublishers.ofString(body) else HttpRequest.BodyPublishers.noBody())
        if (login != null) builder.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("$login:$password".toByteArray()))
        return http.send(builder.build(), HttpResponse.BodyHandlers.ofString())
    }

    private fun ok(path: String, method: String = "GET", body: String? = null): JsonNode {
        val response = call(path, method, body)
        // Any status from 200 through 204 passes; on failure the message carries the method, path,
        // status and body.
        assertTrue(response.statusCode() in 200..204, "$method $path: ${response.statusCode()} ${response.body()}")
        // An empty body, as a DELETE may give, becomes a JSON null node instead of a parse error.
        return if (response.body().isEmpty()) json.nullNode() else json.readTree(response.body())
    }

    /**
     * Form-encodes text for query strings and form bodies, so spaces become '+'.
     */
    private fun q(text: String) = URLEncoder.encode(text, Charsets.UTF_8)

    /** A browser's request: with the SSO cookie, a form posted. */
    private fun send(uri: String, cookie: String? = null, form: Map<String, String>? = null): HttpResponse<String> {
        val builder = HttpRequest.newBuilder(URI.create(uri))
        cookie?.let { builder.header("Cookie", it) }
        // With a form the request becomes a POST of URL-encoded fields; without one it stays a
        // GET.
        form?.let {
            builder.header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(it.entries.joinToString("&") { (k, v) -> "$k=${q(v)}" }))
        }
        return http.send(builder.build(), HttpResponse.BodyHandlers.ofString())
    }

    private fun HttpResponse<String>.location(): URI {
        // Each step of the browser flows must be a 303; if it is not, the body explains why.
        assertEquals(303, statusCode(), body())
        return URI.create(headers().firstValue("Location").get())
    }

    /**
     * Gives the decoded value of the first parameter with that name, or null when there is no
     * query, no such parameter or no '='. For example, "?a=1&message=x%2By" gives "x+y" for
     * message.
     */
    private fun URI.param(name: String): String? = rawQuery?.split('&')?.map { it.split('=', limit = 2) }
        ?.firstOrNull { it[0] == name }?.getOrNull(1)?.let { URLDecoder.decode(it, Charsets.UTF_8) }

    /**
     * Takes the first CASTGC cookie that is set rather than cleared ("CASTGC=;" clears it), and
     * keeps only the name=value part to send back.
     */
    private fun HttpResponse<String>.ssoCookie(): String = headers().allValues("Set-Cookie")
        .first { it.startsWith("CASTGC=") && !it.startsWith("CASTGC=;") }.substringBefore(';')

    /**
     * Creates the provider as admin and returns its id; its entity ID is "urn:test:" plus the
     * name, which the issuer of authnRequest must match.
     */
    private fun newServiceProvider(name: String, acs: String = "http://localhost/$name/acs", logout: Boolean = false): String =
        ok("/saml2/serviceproviders?fields=id", "POST",
            """{"name":"$name","entityId":"urn:test:$name","assertionConsumerUrl":"$acs","logoutResponseSupported":$logout}""")["id"].asText()

    /** A user who registered with a password and an email, which the link of the verification mail verified unless told otherwise. */
    private fun newUser(login: String, verified: Boolean = true) {
        // Passwords follow the "<login>-secret-1" form that logIn relies on; location() checks
        // that registration answers with a 303.
        send("$rest/oauth2/interactive/register", form = mapOf("email" to "$login@example.com", "login" to login, "name" to login.uppercase(),
            "password" to "$login-secret-1", "rememberMe" to "false")).location()
        // Takes the verify link from the latest mail that starts with the user's address; the test
        // fails here if no such mail arrived.
        val link = Regex("""http://[^"\s<]*/verify/[0-9a-f-]+""").find(smtp.mails.last { it.startsWith("$login@example.com") })!!.value
        // If the link is not followed, the email stays unverified, which the error-page test
        // needs.
        if (verified) assertEquals(200, send(link).statusCode())
    }

    /**
     * The request ID is "_request-" plus the issuer's text after its last colon, so
     * "urn:test:mail" gives "_request-mail", which the sign-on test expects back as InResponseTo.
     */
    private fun authnRequest(issuer: String, acs: String) = """<samlp:AuthnRequest xmlns:samlp="urn:oasis:names:tc:SAML:2.0:protocol"
        xmlns:saml="urn:oasis:names:tc:SAML:2.0:assertion" ID="_request-${issuer.substringAfterLast(':')}" Version="2.0"
        IssueInstant="2026-01-01T00:00:00Z" AssertionConsumerServiceURL="$acs"><saml:Issuer>$issuer</saml:Issuer></samlp:AuthnRequest>"""

    /** The Redirect binding's encoding: raw deflate, then Base64. */
    private fun deflated(xml: String): String = Base64.getEncoder().encodeToString(ByteArrayOutputStream().also { out ->
        DeflaterOutputStream(out, Deflater(Deflater.DEFAULT_COMPRESSION, true)).use { it.write(xml.toByteArray()) }
    }.toByteArray())

    /**
     * The RelayState goes into the URL unencoded, so callers pass URL-safe text; it is empty by
     * default.
     */
    private fun redirectBinding(issuer: String, acs: String, relayState: String = "") =
        send("$rest/saml2?SAMLRequest=${q(deflated(authnRequest(issuer, acs)))}&RelayState=$relayState")

    /** Logs in where the identity provider sent the browser, and follows it back; the answer and the SSO cookie. */
    private fun logIn(toLogin: HttpResponse<String>, login: String): Pair<HttpResponse<String>, String> {
        // The identity provider first sends the browser to the OAuth2 auth endpoint, whose query
        // is passed unchanged to the interactive login.
        val auth = toLogin.location()
        assertTrue(auth.path.endsWith("/hub/api/rest/oauth2/auth"), auth.toString())
        val loggedIn = send("$rest/oauth2/interactive/login?${auth.rawQuery}",
            form = mapOf("username" to login, "password" to "$login-secret-1", "rememberMe" to "false"))
        // The login sets the SSO cookie, which every later step of this browser sends.
        val cookie = loggedIn.ssoCookie()
        // The login redirects back to auth, which, given the cookie, redirects into the SAML
        // endpoints.
        val back = send(loggedIn.location().toString(), cookie).location()
        assertTrue(back.path.startsWith("/hub/api/rest/saml2/"), back.toString())
        // The last answer is returned unchecked: the self-posting page on success, or a redirect
        // to the error page otherwise.
        return send(back.toString(), cookie) to cookie
    }

    /** The fields of the page that posts itself to the service provider, and its action. */
    private fun postedForm(page: HttpResponse<String>): Map<String, String> {
        assertEquals(200, page.statusCode(), page.body())
        // Each match is either action="…" (group 2 empty, so the key is "action") or name="X"
        // value="…" (key X), and "&amp;" is unescaped. For example, name="RelayState" value="r1"
        // gives RelayState to r1.
        return Regex("""(action|name="(\w+)" value)="([^"]*)"""").findAll(page.body())
            .associate { it.groupValues[2].ifEmpty { "action" } to it.groupValues[3].replace("&amp;", "&") }
    }

    /**
     * Uses the SAML facade's document builder, then unmarshalls the root element into the expected
     * OpenSAML type; a different type fails at the cast.
     */
    private inline fun <reified T : XMLObject> parse(xml: ByteArray): T =
        SAMLFacade.documentBuilderFactory.newDocumentBuilder().parse(xml.inputStream()).documentElement.unmarshall<T>()

    private fun metadata(): EntityDescriptor {
        // The metadata is fetched with no credentials, so it must be public.
        val answer = call("/saml2/metadata", login = null)
        assertEquals(200, answer.statusCode(), answer.body())
        return parse(answer.body().toByteArray())
    }

    /**
     * single() on the key descriptors and on the key values makes the test fail if more than one
     * key is published.
     */
    private fun idpKey(): PublicKey = KeyInfoHelper.getRSAKey(metadata().getIDPSSODescriptor("urn:oasis:names:tc:SAML:2.0:protocol")
        .keyDescriptors.single().keyInfo.keyValues.single().rsaKeyValue)

    /**
     * Validation throws unless the signature was made with the key that the metadata publishes.
     */
    private fun assertSignedByIdp(xml: SignableXMLObject) =
        SignatureValidator(SecurityHelper.getSimpleCredential(idpKey(), null)).validate(xml.signature)

    @Test
    fun `the metadata names the sign-on and logout endpoints and publishes the signing key`() {
        val idp = metadata().getIDPSSODescriptor("urn:oasis:names:tc:SAML:2.0:protocol")
        // The sign-on services, whatever their bindings, all point at the one /saml2 location.
        assertEquals(setOf("$rest/saml2"), idp.singleSignOnServices.map { it.location }.toSet())
        assertEquals("$rest/saml2/logout", idp.singleLogoutServices.single().location)
        assertEquals("RSA", idpKey().algorithm)
    }

    @Test
    fun `a sign-on over the redirect binding ends in a signed response with the user's attributes, posted to the service provider`() {
        newServiceProvider("mail")
        newUser("jane")
        // The RelayState "r1" sent with the request must come back unchanged in the posted form.
        val form = postedForm(logIn(redirectBinding("urn:test:mail", "http://localhost/mail/acs", "r1"), "jane").first)
        assertEquals("http://localhost/mail/acs", form["action"])
        assertEquals("r1", form["RelayState"])
        // The POST binding carries the response as Base64 only, without deflate.
        val response = parse<Response>(Base64.getDecoder().decode(form.getValue("SAMLResponse")))
        assertEquals("_request-mail", response.inResponseTo)
        assertEquals(StatusCode.SUCCESS_URI, response.status.statusCode.value)
        val assertion = response.assertions.single()
        // The name ID is the user's email, the identity provider's default name ID type.
        assertEquals("jane@example.com", assertion.subject.nameID.value)
        // Each attribute value is cast to XSString, so a value of any other type fails the test.
        val attributes = assertion.attributeStatements.single().attributes.associate { a -> a.name to a.attributeValues.map { (it as XSString).value } }
        assertEquals(listOf("jane"), attributes["uid"])
        assertEquals(listOf("JANE"), attributes["displayName"])
        assertEquals(listOf("jane@example.com"), attributes["mail"])
        // Only the presence of the groups attribute is checked, not its values.
        assertTrue("member-of" in attributes, attributes.toString())
        assertSignedByIdp(response)
    }

    @Test
    fun `a sign-on over the POST binding of a browser already logged in needs no new login`() {
        newServiceProvider("chat")
        newUser("joe")
        // Over the POST binding the request is plain Base64, not deflated.
        val encoded = Base64.getEncoder().encodeToString(authnRequest("urn:test:chat", "http://localhost/chat/acs").toByteArray())
        // This first sign-on only logs the browser in and yields the SSO cookie; its answer is
        // discarded.
        val (_, cookie) = logIn(send("$rest/saml2", form = mapOf("SAMLRequest" to encoded)), "joe")
        // Sent without the cookie, so the identity provider still redirects to auth, and the
        // browser carries the cookie from there.
        val auth = send("$rest/saml2", form = mapOf("SAMLRequest" to encoded, "RelayState" to "r2")).location()
        // With the cookie, auth redirects straight back to SAML without a login form: two hops,
        // then the self-posting page.
        val form = postedForm(send(send(auth.toString(), cookie).location().toString(), cookie))
        assertEquals("http://localhost/chat/acs", form["action"])
        assertEquals("r2", form["RelayState"])
        val response = parse<Response>(Base64.getDecoder().decode(form.getValue("SAMLResponse")))
        assertEquals("joe@example.com", response.assertions.single().subject.nameID.value)
    }

    @Test
    fun `a logout request ends the session and answers the service provider with a signed logout response`() {
        newServiceProvider("docs", logout = true)
        newUser("ann")
        val (_, cookie) = logIn(redirectBinding("urn:test:docs", "http://localhost/docs/acs"), "ann")
        val logout = """<samlp:LogoutRequest xmlns:samlp="urn:oasis:names:tc:SAML:2.0:protocol"
            xmlns:saml="urn:oasis:names:tc:SAML:2.0:assertion" ID="_logout1" Version="2.0" IssueInstant="2026-01-01T00:00:00Z">
            <saml:Issuer>urn:test:docs</saml:Issuer><saml:NameID>ann@example.com</saml:NameID></samlp:LogoutRequest>"""
        // The identity provider hands the logout to auth with request_credentials=SILENT_LOGOUT.
        val auth = send("$rest/saml2/logout?SAMLRequest=${q(deflated(logout))}").location()
        assertEquals("SILENT_LOGOUT", auth.param("request_credentials"))
        val loggedOut = send(auth.toString(), cookie)
        // Following that redirect with the cookie ends the session, and the hub clears the SSO
        // cookie.
        assertTrue(loggedOut.headers().allValues("Set-Cookie").any { it.startsWith("CASTGC=;") })
        // The logout response is posted to the provider's ACS URL, since this provider was created
        // with logout support.
        val form = postedForm(send(loggedOut.location().toString(), cookie))
        assertEquals("http://localhost/docs/acs", form["action"])
        val response = parse<LogoutResponse>(Base64.getDecoder().decode(form.getValue("SAMLResponse")))
        assertEquals("_logout1", response.inResponseTo)
        assertSignedByIdp(response)
        // After logout a new sign-on still leads to auth, and auth with the old cookie sends the
        // browser to the login page, so the session has ended.
        assertTrue(redirectBinding("urn:test:docs", "http://localhost/docs/acs").location().path.endsWith("/oauth2/auth"))
        val toLogin = send(redirectBinding("urn:test:docs", "http://localhost/docs/acs").location().toString(), cookie).location()
        assertTrue(toLogin.path.endsWith("/auth/login"), toLogin.toString())
    }

    @Test
    fun `an unknown issuer, an assertion consumer URL the provider lacks and a user without a verified email end on the error page`() {
        newServiceProvider("shop")
        newUser("max", verified = false)
        // An unregistered issuer ends on the error page before any login.
        val unknown = redirectBinding("urn:test:nobody", "http://localhost/shop/acs").location()
        assertTrue(unknown.path.endsWith("/hub/error"), unknown.toString())
        assertEquals("saml_unregistered_service_provider", unknown.param("message"))
        // A registered issuer with an ACS URL it did not register is refused with its own message.
        assertEquals("saml_bad_acs_url", redirectBinding("urn:test:shop", "http://localhost/elsewhere/acs").location().param("message"))
        // Max's login itself succeeds; the SAML step refuses to answer for an unverified email.
        val unverified = logIn(redirectBinding("urn:test:shop", "http://localhost/shop/acs"), "max").first.location()
        assertEquals("saml_email_unverified", unverified.param("message"))
    }

    @Test
    fun `the identity provider's settings are read by anyone logged in and changed by the admin`() {
        // The default entity ID is the hub's address followed by /hub/api/rest/saml2.
        val idp = ok("/saml2/identityprovider?fields=entityId,name,defaultNameIdType")
        assertTrue(idp["entityId"].asText().endsWith("/hub/api/rest/saml2"), idp.toString())
        assertEquals("urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress", idp["defaultNameIdType"].asText())
        // The changed entity ID shows both in the REST answer and in the published metadata.
        ok("/saml2/identityprovider", "POST", """{"entityId":"urn:test:idp"}""")
        assertEquals("urn:test:idp", ok("/saml2/identityprovider?fields=entityId")["entityId"].asText())
        assertEquals("urn:test:idp", metadata().entityID)
        // Unlike the metadata, the settings need credentials: without them the answer is 401.
        assertEquals(401, call("/saml2/identityprovider", login = null).statusCode())
    }

    @Test
    fun `service providers are created, listed, read, found by name and by query, changed and deleted`() {
        val id = newServiceProvider("crm")
        newServiceProvider("wiki", logout = true)
        // The login and groups attribute names were not sent at creation, so the values checked
        // here are defaults.
        val sp = ok("/saml2/serviceproviders/$id?fields=name,entityId,assertionConsumerUrl,loginAttributeName,groupsAttributeName")
        assertEquals("urn:test:crm", sp["entityId"].asText())
        assertEquals("uid", sp["loginAttributeName"].asText())
        assertEquals("member-of", sp["groupsAttributeName"].asText())
        val all = ok("/saml2/serviceproviders?fields=name")
        assertTrue(all["items"].map { it["name"].asText() }.containsAll(listOf("crm", "wiki")), all.toString())
        assertEquals(id, ok("/saml2/serviceproviders/byname/crm?fields=id")["id"].asText())
        // In the query language, braces enclose a value with spaces, and "and" joins conditions.
        assertEquals(listOf("wiki"), ok("/saml2/serviceproviders?fields=name&query=" + q("supports: {logout response} and name: wiki"))["items"].map { it["name"].asText() })
        assertEquals(listOf("crm"), ok("/saml2/serviceproviders?fields=name&query=" + q("url: {http://localhost/crm/acs}"))["items"].map { it["name"].asText() })
        // caret=6 puts the cursor just after "name: " (six characters), where the suggestions are
        // provider names.
        val assist = ok("/saml2/serviceproviders/queryAssist?fields=suggestions(option)&query=" + q("name: ") + "&caret=6")
        assertTrue(assist["suggestions"].map { it["option"].asText() }.containsAll(listOf("crm", "wiki")), assist.toString())

        // A POST changes only the fields it sends; the empty email attribute name clears that
        // field, and the name stays.
        ok("/saml2/serviceproviders/$id", "POST", """{"description":"Customers","emailAttributeName":""}""")
        val changed = ok("/saml2/serviceproviders/$id?fields=description,emailAttributeName,name")
        assertEquals("Customers", changed["description"].asText())
        // A cleared field may be left out of the JSON or sent as null.
        assertTrue(changed["emailAttributeName"] == null || changed["emailAttributeName"].isNull, changed.toString())
        assertEquals("crm", changed["name"].asText())

        ok("/saml2/serviceproviders/$id", "DELETE")
        // After deletion the provider's id answers 404.
        assertEquals(404, call("/saml2/serviceproviders/$id").statusCode())
    }

    @Test
    fun `a change of a service provider is audited with the fields the audit mapping names`() {
        val id = newServiceProvider("audited")
        ok("/saml2/serviceproviders/$id", "POST", """{"assertionConsumerUrl":"http://localhost/audited/acs2"}""")
        // Reads the audit events straight from the database inside a transaction, as pairs of
        // event type and changed field names.
        val changes = legacyTransactional {
            XdEvent.query(XdEvent::targetId eq id).toList().map { it.type.name to it.changes.toList().map { change -> change.fieldName } }
        }
        // An UPDATE event must name exactly the one field that changed.
        assertTrue(changes.any { (type, fields) -> type == "UPDATE" && fields == listOf("assertionConsumerUrl") }, changes.toString())
    }

    @Test
    fun `the migrations give a service provider of an old database the default attribute names`() {
        val id = newServiceProvider("old")
        // Nulls both attribute names, as a record from an old database has them.
        legacyTransactional { XdServiceProviderMetadata.resolve(id)!!.apply { loginAttributeName = null; groupsAttributeName = null } }
        legacyTransactional {
            // Runs both migrations by bean name inside a transaction, since they write entities:
            // the first fills the login name, the second the groups name.
            listOf("setUpDefaultAttributeNames", "setUpDefaultGroupAttributeName").forEach { SpringUtils.getSpringContext().getBean(it, MigrationImpl::class.java).apply() }
        }
        val sp = ok("/saml2/serviceproviders/$id?fields=loginAttributeName,groupsAttributeName")
        assertEquals("uid", sp["loginAttributeName"].asText())
        assertEquals("member-of", sp["groupsAttributeName"].asText())
    }
}
