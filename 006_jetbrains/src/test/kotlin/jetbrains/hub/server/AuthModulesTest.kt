/*
 * Starts the hub once for the class with an HTTPS port, a mail catcher and an outside sign-in
 * provider, then drives its auth modules in two ways. The direct way calls a module's
 * authentication handler and turns the returned details into a stored user inside asRoot. The
 * browser way follows each redirect through the hub's OAuth 2 endpoints, the provider and back,
 * and ends with a token whose /users/me login is checked. All tests share one database, so each
 * gives its modules and users distinct names. The server and client certificates are fields
 * because both startHub's keystore and the HTTP client are built from them.
 */
package jetbrains.hub.server

import com.fasterxml.jackson.databind.ObjectMapper
import com.jetbrains.bundle.start.BundleStart
import com.jetbrains.bundle.start.MailCatcher
import com.jetbrains.bundle.start.startProgram
import jetbrains.jetpass.api.authority.module.AuthModule
import jetbrains.jetpass.auth.module.clientcert.rest.client.api.ClientCertificateAuthModule
import jetbrains.jetpass.auth.module.clientcert.rest.client.json.ClientcertificateauthmoduleJSON
import jetbrains.jetpass.auth.module.core.dnq.xd.XdCoreAuthModule
import jetbrains.jetpass.auth.module.core.rest.client.json.CoreauthmoduleJSON
import jetbrains.jetpass.auth.module.github.dnq.xd.XdGithubAuthModule
import jetbrains.jetpass.auth.module.github.rest.client.api.GithubAuthModule
import jetbrains.jetpass.auth.module.github.rest.client.json.GithubauthmoduleJSON
import jetbrains.jetpass.auth.module.google.dnq.xd.XdGoogleAuthModule
import jetbrains.jetpass.auth.module.google.rest.client.api.GoogleAuthModule
import jetbrains.jetpass.auth.module.google.rest.client.json.GoogleauthmoduleJSON
import jetbrains.jetpass.auth.module.jba.dnq.xd.XdJBAAuthModule
import jetbrains.jetpass.auth.module.jba.rest.client.api.JBAAuthModule
import jetbrains.jetpass.auth.module.jba.rest.client.json.JbaauthmoduleJSON
import jetbrains.jetpass.auth.module.jira.rest.client.api.JiraAuthModule
import jetbrains.jetpass.auth.module.oauth2.dnq.persistence.XdOAuth2AuthModule
import jetbrains.jetpass.auth.module.oauth2.dnq.persistence.XdOAuth2UserDetails
import jetbrains.jetpass.auth.module.oauth2.rest.client.api.OAuth2AuthModule
import jetbrains.jetpass.auth.module.oauth2.rest.client.json.Oauth2authmoduleJSON
import jetbrains.jetpass.auth.module.openid.dnq.xd.XdOpenIDAuthModule
import jetbrains.jetpass.auth.module.openid.rest.client.api.OpenIDAuthModule
import jetbrains.jetpass.auth.module.openid.rest.client.json.OpenidauthmoduleJSON
import jetbrains.jetpass.auth.module.saml.dnq.persistence.XdSamlAuthModule
import jetbrains.jetpass.auth.module.saml.rest.client.api.SamlAuthModule
import jetbrains.jetpass.saml.api.dao.IdentityProviderMetadataDAO
import jetbrains.jetpass.saml.response.KeyStoreDataExt
import java.security.MessageDigest
import jetbrains.jetpass.auth.module.saml.rest.client.json.SamlauthmoduleJSON
import jetbrains.jetpass.dao.api.DataAccessException
import jetbrains.jetpass.rest.dto.AuthmoduleJSON
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.math.BigInteger
import java.nio.file.Files
import java.security.KeyPair
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.apache.commons.lang.StringEscapeUtils.unescapeHtml
import org.bouncycastle.asn1.x509.GeneralName
import org.bouncycastle.asn1.x509.GeneralNames
import java.security.KeyPairGenerator
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.Date
import jetbrains.jetpass.api.authority.details.UserDetails
import jetbrains.jetpass.api.authority.module.LoginContext
import jetbrains.jetpass.auth.module.clientcert.dnq.xd.XdClientCertificateAuthModule
import jetbrains.jetpass.auth.module.clientcert.dnq.xd.XdClientCertificateUserDetails
import jetbrains.jetpass.auth.module.dnq.authentication.AuthenticationException
import jetbrains.jetpass.auth.module.dnq.authentication.ResolveResult
import jetbrains.jetpass.auth.module.dnq.authentication.UsernamePasswordCredentials
import jetbrains.jetpass.auth.module.dnq.authentication.certificate.X509CertificateCredentials
import jetbrains.jetpass.auth.module.dnq.authentication.certificate.X509ClientCertificate
import jetbrains.jetpass.auth.module.jira.dnq.xd.XdJiraAuthModule
import jetbrains.jetpass.auth.module.jira.dnq.xd.XdJiraUserDetails
import jetbrains.jetpass.auth.module.jira.rest.client.json.JiraauthmoduleJSON
import jetbrains.jetpass.core.security.cert.thumbprint
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.auth.module.ldap.dnq.xd.XdLdapUserDetails
import jetbrains.hub.server.migration.FixAuthModulesOfAuthUserDetails
import jetbrains.jetpass.dao.dnq.api.authority.module.BaseAuthModuleProvider
import jetbrains.jetpass.dao.dnq.authModule.AuthModuleProviderManager
import jetbrains.jetpass.dao.duplicate.user.Reliability
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.service.api.HubPrincipalManager
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.jetpass.userManagement.persistence.dnq.XdAvatar
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdDataAvatar
import jetbrains.jetpass.userManagement.persistence.dnq.XdFile
import jetbrains.jetpass.userManagement.persistence.dnq.XdGravatar
import jetbrains.jetpass.userManagement.persistence.dnq.XdURLAvatar
import jetbrains.jetpass.userManagement.persistence.dnq.XdCertificate
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdAuthModule
import jetbrains.jetpass.userManagement.persistence.merge.findDuplicates.FindUserDuplicatesManager
import jetbrains.jetpass.userManagement.persistence.migration.XdDatabaseMigration
import kotlinx.dnq.query.any
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.first
import kotlinx.dnq.query.query
import kotlinx.dnq.query.toList
import kotlinx.dnq.toXd
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.BasicConstraints
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import signin.standin.SignInProviderStandIn

/**
 * The auth modules of the hub as the start hosts it: logins through the modules against a stand-in of
 * the outside sign-in services on this machine (federated ones as a browser makes them, through the hub's
 * login endpoints), the modules' duplicate-user plug-ins and migrations; the users' pictures.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class AuthModulesTest {
    /**
     * Holds the hub's data and the server keystore written in startHub; stopHub deletes it after
     * the hub has stopped.
     */
    private val dataDir = Files.createTempDirectory("hub-auth-modules")
    /**
     * Set by startHub; rest and callback read its port, so they can only be used once the hub has
     * started.
     */
    private lateinit var start: BundleStart
    /**
     * The provider accepts this login and password and reports the full name and email, which the
     * login tests expect back.
     */
    private val provider = SignInProviderStandIn("ann", "secret1", "Ann Smith", "ann@example.org")
    /**
     * A context with no members overridden, passed wherever resolution or certificate credentials
     * ask for one.
     */
    private val loginContext = object : LoginContext {}

    /**
     * A getter, so the Spring context is looked up on each use and never while the test instance
     * is being built.
     */
    private val dao get() = SpringUtils.getSpringContext().getBean(JetPassDAOContainer::class.java)

    /** Runs as the hub runs a login: as root, in a transaction. */
    private fun <T> asRoot(body: () -> T): T =
        SpringUtils.getSpringContext().getBean(HubPrincipalManager::class.java).runAsRoot { legacyTransactional { body() } }

    /** What a login with the details the module's handler gave ends in: the stored details (new ones for a new user). */
    private fun resolve(module: XdAuthModule, details: UserDetails): XdUser {
        // The manager hands back the provider for the module's own kind; the cast only lets
        // tryResolve accept the module as an XdAuthModule.
        @Suppress("UNCHECKED_CAST")
        val moduleProvider = SpringUtils.getSpringContext().getBean(AuthModuleProviderManager::class.java).getProvider(module) as BaseAuthModuleProvider<*, XdAuthModule>
        // Any other kind of result fails the test with a ClassCastException here, so a refused or
        // pending resolution never passes silently.
        val result = moduleProvider.tryResolve(dao.jetPassUserDetailsDAO, module, details, loginContext) as ResolveResult.UserDetails
        // The resolved entity is turned back into its persistent form to reach the user that owns
        // the details.
        return result.entity.toXd<jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserDetails>().user
    }

    /**
     * Creates the module through the DAO, then finds it by name; first() takes the first match, so
     * the name must not be used by another test.
     */
    private fun jiraModule(name: String, url: String) = asRoot {
        dao.jetPassAuthModuleDAO.create(JiraauthmoduleJSON().apply { this.name = name; serverUrl = url }, false)
        XdJiraAuthModule.query(XdJiraAuthModule::name eq name).first()
    }

    /**
     * Receives the hub's outgoing mail; the SAML test reads the registration's verify link from
     * it.
     */
    private val smtp = MailCatcher()

    /** The keys of the server's certificate, which the start serves HTTPS with, and of the client certificate the test's browser presents there. */
    private val serverKeys = keys()
    private val serverCertificate = certificate("CN=localhost", serverKeys, "CN=localhost", serverKeys, false, "localhost")
    private val clientCaKeys = keys()
    /**
     * A self-signed CA certificate; its encoded form is the trusted issuer given to the module in
     * the HTTPS test.
     */
    private val clientCa = certificate("CN=Client CA", clientCaKeys, "CN=Client CA", clientCaKeys, true)
    private val clientKeys = keys()
    /**
     * Issued under the client CA's name and signed with its keys, so it chains to clientCa; the
     * email address sits in the subject.
     */
    private val clientCertificate = certificate("CN=Cora,EMAILADDRESS=cora@example.org", clientKeys, "CN=Client CA", clientCaKeys, false)

    /**
     * With the per-class lifecycle set on the class, this can be an instance method and can fill
     * the instance's fields.
     */
    @BeforeAll
    fun startHub() {
        // Set before startProgram so the Google user info address is the provider's and not a
        // public one.
        System.setProperty("jetbrains.hub.google.userinfo.url", "${provider.url}/oauth2/v1/userinfo")
        smtp.start()
        val keystore = dataDir.resolve("server.p12")
        // load(null) makes an empty in-memory keystore; the key entry's chain is the one
        // self-signed certificate, stored under the password that startProgram is given.
        KeyStore.getInstance("PKCS12").apply { load(null); setKeyEntry("server", serverKeys.private, "secret".toCharArray(), arrayOf(serverCertificate)) }
            .store(Files.newOutputStream(keystore), "secret".toCharArray())
        // An HTTPS port of 0 lets the start choose a free port; the plain HTTP port used by rest
        // is read later from start.port.
        start = startProgram(dataDir, "bundle.https.port" to "0", "bundle.tls-server-cert-keystore-file" to "$keystore", "bundle.tls-server-cert-keystore-password" to "secret")
    }

    @AfterAll
    fun stopHub() {
        // The hub is stopped before the provider closes and before its data directory is deleted.
        start.stop()
        smtp.stop()
        provider.close()
        dataDir.toFile().deleteRecursively()
    }

    @Test
    fun `a Jira module logs a new user in with the password its Jira server takes, and again into the same user`() {
        val jira = jiraModule("Jira", provider.url)
        val (name, email) = asRoot {
            // The handler returns null for a refused password, as the next test shows, so the
            // assertion makes an accepted login a precondition.
            val user = resolve(jira, jira.getAuthenticationHandler().authenticate(UsernamePasswordCredentials("ann", "secret1", null))!!)
            // single() fails if the first login left the user with more than one set of details.
            user.visibleName to user.details.toList().single().email?.email
        }
        assertEquals("Ann Smith" to "ann@example.org", name to email)
        asRoot {
            resolve(jira, jira.getAuthenticationHandler().authenticate(UsernamePasswordCredentials("ann", "secret1", null))!!)
            // A count of 1 after the second login shows it was resolved into the existing details
            // instead of adding new ones.
            assertEquals(1, XdJiraUserDetails.query(XdJiraUserDetails::authSetting eq jira).toList().size)
        }
    }

    @Test
    fun `a Jira module refuses a password its server refuses, and fails when the server cannot be reached`() {
        val jira = jiraModule("Jira refusing", provider.url)
        // A refused password yields null rather than an exception.
        asRoot { assertNull(jira.getAuthenticationHandler().authenticate(UsernamePasswordCredentials("ann", "wrong", null))) }
        // Port 1 on localhost is expected to refuse the connection, so the fetch fails and the
        // handler throws with code jira-user-fetch.
        val gone = jiraModule("Jira gone", "http://localhost:1")
        val failure = assertThrows(AuthenticationException::class.java) {
            asRoot { gone.getAuthenticationHandler().authenticate(UsernamePasswordCredentials("ann", "secret1", null)) }
        }
        assertEquals("jira-user-fetch", failure.code)
    }

    @Test
    fun `a client certificate of a trusted issuer logs its user in, one of another issuer is refused`() {
        // A fresh CA per test, so only this test's module trusts it.
        val caKeys = keys()
        val ca = certificate("CN=Stand-in CA", caKeys, "CN=Stand-in CA", caKeys, true)
        val userCertificate = certificate("CN=Bob,EMAILADDRESS=bob@example.org", keys(), "CN=Stand-in CA", caKeys, false)
        val module = asRoot {
            XdClientCertificateAuthModule.new("Certificates").also { module ->
                module.trustedIssuers.add(XdCertificate.new { name = "Stand-in CA"; data = Base64.getEncoder().encodeToString(ca.encoded) })
                // The user is linked to the certificate by its thumbprint before any login, so
                // resolve finds the existing user instead of making one.
                XdUser.new("bob").details.add(XdClientCertificateUserDetails.new(userCertificate.thumbprint(), null, module))
            }
        }
        // A null from the handler becomes a null login through the safe call, so a refusal and a
        // success can both be compared.
        fun login(certificate: X509Certificate) = asRoot {
            module.getAuthenticationHandler().authenticate(X509CertificateCredentials(listOf(X509ClientCertificate(certificate)), loginContext))
                ?.let { resolve(module, it).login }
        }
        assertEquals("bob", login(userCertificate))
        val otherKeys = keys()
        // Signed with keys unrelated to the trusted CA, so the chain cannot be built; the handler
        // throws instead of returning null.
        val stranger = certificate("CN=Eve", keys(), "CN=Other CA", otherKeys, false)
        assertEquals("client-certificate-invalid", assertThrows(AuthenticationException::class.java) { login(stranger) }.code)
    }

    @Test
    fun `over HTTPS a browser logs in with a client certificate that a module trusts, from the login page's link to the token`() {
        val issuer = Base64.getEncoder().encodeToString(clientCa.encoded)
        // Created through the REST API as admin; fields=id limits the reply to the id, which is
        // read from the JSON.
        val module = ObjectMapper().readTree(asAdmin("/authmodules?fields=id",
            """{"type":"ClientcertificateauthmoduleJSON","name":"Certificates over HTTPS","trustedIssuers":[{"name":"Client CA","data":"$issuer"}]}"""))["id"].asText()
        val cora = ObjectMapper().readTree(asAdmin("/users?fields=id", """{"login":"cora","name":"Cora"}"""))["id"].asText()
        // Links the new user to the client certificate by its thumbprint, the same link the direct
        // certificate test makes in the database.
        asAdmin("/users/$cora/userdetails", """{"type":"ClientcertificatedetailsJSON","authModule":{"id":"$module"},"thumbprint":"${clientCertificate.thumbprint()}"}""")
        // The href is HTML-escaped in the page, so unescapeHtml turns sequences such as &amp; back
        // before the link is requested.
        val link = unescapeHtml(Regex("""<a href="([^"]*)">Log in with a client certificate</a>""").find(loginPage())!!.groupValues[1])
        // The link must be HTTPS, since only a TLS handshake lets the client present its
        // certificate.
        assertTrue(link.startsWith("https://localhost:"), link)
        // Fetching the link over HTTPS presents clientCertificate; that response is handed to
        // browserLogin as the landing.
        browserLogin(asRoot { XdClientCertificateAuthModule.query(XdClientCertificateAuthModule::name eq "Certificates over HTTPS").first() }, get(link))
    }

    @Test
    fun `the modules' duplicate-user plug-ins join users whose Jira logins are the same`() {
        val jira = jiraModule("Jira duplicates", provider.url)
        val clusters = asRoot {
            // Two users, each with Jira details of the same login in the same module, are the pair
            // the plug-in must join.
            val users = listOf("carl", "carl.b").map { login ->
                XdUser.new(login).also { it.details.add(XdJiraUserDetails.new("carl", null, jira)) }
            }
            // createBean makes a new autowired manager instead of fetching one from the context.
            val manager = SpringUtils.getSpringContext().autowireCapableBeanFactory.createBean(FindUserDuplicatesManager::class.java)
            // Each cluster becomes its sorted logins, so the comparison does not depend on the
            // order the manager returns.
            manager.findDuplicates(Reliability.SOMETHING, users).map { cluster -> cluster.users.keys.map { it.login }.sorted() }
        }
        assertEquals(listOf(listOf("carl", "carl.b")), clusters)
    }

    @Test
    fun `the modules' data migrations are in the hub's migration chain and ran at the first start`() {
        asRoot {
            // A migration record by each name must exist after the first start; any() fails with
            // the name as the message.
            listOf("JiraLogin", "RemoveEventsAboutDeletedEntityTypes").forEach {
                assertTrue(XdDatabaseMigration.query(XdDatabaseMigration::name eq it).any(), it)
            }
        }
    }

    @Test
    fun `the details migration moves details linked to a module of another kind to one of their kind, and drops those no module takes`() {
        val jira = jiraModule("Jira of moved details", provider.url)
        asRoot {
            val core = XdCoreAuthModule.all().first()
            val user = XdUser.new("dora")
            // Details of the Jira kind are attached to the core module on purpose, the mismatch
            // the migration repairs.
            val moved = XdJiraUserDetails.new("dora", null, jira).also { user.details.add(it); it.authSetting = core }
            // LDAP details with no LDAP module to move to are the case the migration drops.
            val dropped = XdLdapUserDetails.new { initUUID(); authSetting = core }.also { user.details.add(it) }
            SpringUtils.getSpringContext().getBean(FixAuthModulesOfAuthUserDetails::class.java).apply()
            assertTrue(moved.authSetting is XdJiraAuthModule)
            assertTrue(dropped.isRemoved)
        }
    }

    /** Creates a module of the JSON's kind, changes one setting, finds it listed with the change, deletes it. */
    private fun <J : AuthmoduleJSON> crud(create: J, change: J, read: (AuthModule) -> Any?, expected: Any?) {
        val modules = dao.jetPassAuthModuleDAO
        val id = asRoot { modules.create(create, false).id }
        asRoot { modules.update(id, change, false) }
        // The module is found among all listed modules by id; first throws if the update lost it.
        assertEquals(expected, asRoot { read(modules.getAllItems().first { it.id == id }) })
        asRoot { modules.delete(id, null, false) }
        // none() confirms deletion removed it from the listing, not just made it unreadable by id.
        assertTrue(asRoot { modules.getAllItems().none { it.id == id } })
    }

    @Test
    fun `each kind of module is created, configured, listed and deleted, and the built-in module can be neither made nor deleted`() {
        // The change JSON carries only the field to set; the expected value shows the update
        // applied it.
        crud(JiraauthmoduleJSON().apply { name = "J" }, JiraauthmoduleJSON().apply { url = provider.url }, { (it as JiraAuthModule).url }, provider.url)
        crud(GoogleauthmoduleJSON().apply { name = "G" }, GoogleauthmoduleJSON().apply { clientId = "g-client" }, { (it as GoogleAuthModule).clientId }, "g-client")
        crud(GithubauthmoduleJSON().apply { name = "GH" }, GithubauthmoduleJSON().apply { setAllowedOrganizations(listOf("acme", "umbrella")) },
            { (it as GithubAuthModule).allowedOrganizations }, listOf("acme", "umbrella"))
        // A flag that a change leaves out stays as it was.
        crud(Oauth2authmoduleJSON().apply { name = "O"; setDisabled(true); setFormClientAuth(true); setEmailVerifiedByDefault(true) }, Oauth2authmoduleJSON().apply { tokenUrl = "${provider.url}/token" },
            { (it as OAuth2AuthModule).run { listOf(tokenUrl, isDisabled, isFormClientAuth, isEmailVerifiedByDefault) } }, listOf("${provider.url}/token", true, true, true))
        // Kotlin's escaped backslash stores the pattern with a single backslash before the dot.
        crud(OpenidauthmoduleJSON().apply { name = "OID"; setEmailVerified(true) }, OpenidauthmoduleJSON().apply { urlPattern = "https://id\\..*" },
            { (it as OpenIDAuthModule).run { listOf(urlPattern, isEmailVerified) } }, listOf("https://id\\..*", true))
        // The SAML module is created with its entity ids and fingerprint set; the change then sets
        // only the login attribute.
        crud(SamlauthmoduleJSON().apply { name = "S"; spEntityId = "hub-sp"; idpEntityId = "idp"; certificateFingerprint = "ab:cd"; setEmailVerified(true) },
            SamlauthmoduleJSON().apply { loginAttributeName = "uid" }, { (it as SamlAuthModule).run { listOf(loginAttributeName, isEmailVerified) } }, listOf("uid", true))
        crud(JbaauthmoduleJSON().apply { name = "A" }, JbaauthmoduleJSON().apply { changePasswordUri = "${provider.url}/password" },
            { (it as JBAAuthModule).changePasswordUri }, "${provider.url}/password")
        crud(ClientcertificateauthmoduleJSON().apply { name = "C" }, ClientcertificateauthmoduleJSON().apply { emailRdn = "E" },
            { (it as ClientCertificateAuthModule).emailRdn }, "E")
        // The built-in core module already exists, so creating another of its kind throws
        // DataAccessException.
        assertThrows(DataAccessException::class.java) { asRoot { dao.jetPassAuthModuleDAO.create(CoreauthmoduleJSON().apply { name = "Second" }, false) } }
        // Deleting the core module by its uuid must throw; the test accepts any exception type.
        assertThrows(Exception::class.java) { asRoot { dao.jetPassAuthModuleDAO.delete(XdCoreAuthModule.instance.uuid, null, false) } }
    }

    /** A browser that trusts the server's certificate and presents the client certificate when asked for one. */
    private val http = HttpClient.newBuilder().sslContext(SSLContext.getInstance("TLS").apply {
        // The key entry's chain carries the client certificate and its CA, so the server can match
        // the chain to the trusted issuer.
        val keys = KeyStore.getInstance("PKCS12").apply { load(null); setKeyEntry("client", clientKeys.private, "secret".toCharArray(), arrayOf(clientCertificate, clientCa)) }
        // The trust store holds only the server certificate, so no other HTTPS server is accepted.
        val trusted = KeyStore.getInstance("PKCS12").apply { load(null); setCertificateEntry("server", serverCertificate) }
        // A null random source makes the context use its default.
        init(KeyManagerFactory.getInstance("PKIX").apply { init(keys, "secret".toCharArray()) }.keyManagers,
            TrustManagerFactory.getInstance("PKIX").apply { init(trusted) }.trustManagers, null)
    }).build()

    /**
     * HttpClient does not follow redirects by default, so each 3xx comes back and next() can read
     * its Location.
     */
    private fun get(url: String, cookie: String? = null): HttpResponse<String> =
        http.send(HttpRequest.newBuilder(URI.create(url)).apply { cookie?.let { header("Cookie", it) } }.build(), HttpResponse.BodyHandlers.ofString())

    private fun HttpResponse<String>.next(): String {
        // The failure message holds status, headers and body, so a wrong turn in a redirect chain
        // can be seen.
        assertTrue(statusCode() in 300..399, "${statusCode()} ${headers().map()} ${body()}")
        // get() throws if a 3xx response has no Location header.
        return headers().firstValue("Location").get()
    }

    /**
     * The REST API over plain HTTP on the start's port; only the client certificate link goes over
     * HTTPS.
     */
    private val rest get() = "http://localhost:${start.port}/hub/api/rest"
    /**
     * Used as redirect_uri; it is never fetched, since the code is read from the Location that
     * points to it.
     */
    private val callback get() = "http://localhost:${start.port}/hub/callback"
    /**
     * Encodes query and form values as UTF-8 URL encoding.
     */
    private fun q(text: String) = URLEncoder.encode(text, Charsets.UTF_8)

    /** A federated login as a browser makes it: the hub's start sends it to the provider, the provider back to the module's return address. */
    private fun toProvider(module: XdAuthModule): String =
        get("$rest/oauth2/interactive/federated/${asRoot { module.uuid }}/start?response_type=code&client_id=hub&state=s1&redirect_uri=${q(callback)}").next()

    /**
     * Fetches the provider's page and follows its one redirect back to the module's return
     * address, returning that response unfollowed.
     */
    private fun land(module: XdAuthModule): HttpResponse<String> = get(get(toProvider(module)).next())

    /** The return address sets the SSO cookie and goes on to the code flow; the token's /users/me is the user of the module's details, whose email is given. */
    private fun browserLogin(module: XdAuthModule, landed: HttpResponse<String> = land(module)): String? {
        // The first CASTGC cookie with a value; a cookie starting CASTGC=; is a clearing one and
        // skipped, and the attributes after the first semicolon are dropped.
        val cookie = landed.headers().allValues("Set-Cookie").first { it.startsWith("CASTGC=") && !it.startsWith("CASTGC=;") }.substringBefore(';')
        // The landing redirect is followed with the cookie; the next Location is the callback, and
        // for callback?code=abc&state=s1 this yields abc.
        val code = get(landed.next(), cookie).next().substringAfter("code=").substringBefore('&')
        // Exchanges the code at the token endpoint with the same redirect_uri the flow started
        // with.
        val token = http.send(HttpRequest.newBuilder(URI.create("$rest/oauth2/token")).header("Content-Type", "application/x-www-form-urlencoded")
            .POST(HttpRequest.BodyPublishers.ofString("grant_type=authorization_code&client_id=hub&code=$code&redirect_uri=${q(callback)}")).build(),
            HttpResponse.BodyHandlers.ofString()).body()
        // The access token from the token response is sent as a bearer token to read the logged-in
        // user's login.
        val me = http.send(HttpRequest.newBuilder(URI.create("$rest/users/me?fields=login"))
            .header("Authorization", "Bearer ${ObjectMapper().readTree(token)["access_token"].asText()}").build(), HttpResponse.BodyHandlers.ofString()).body()
        // single() requires exactly one user to have logged in through this module, so each test
        // needs a module of its own.
        val (login, email) = asRoot { XdBaseUserDetails.query(XdBaseUserDetails::authSetting eq module).toList().single().let { it.user.login to it.email?.email } }
        assertEquals(login, ObjectMapper().readTree(me)["login"].asText())
        return email
    }

    /** The login page the authorization endpoint sends a browser to. */
    private fun loginPage(): String = get(get("$rest/oauth2/auth?response_type=code&client_id=hub&state=s1&redirect_uri=${q(callback)}").next()).body()

    @Test
    fun `a browser logs in through a GitHub module from its button on the login page to the token`() {
        // The allowed organization list lets this provider's user in; the refusal test below gives
        // a list that does not.
        val github = asRoot { XdGithubAuthModule.new("GitHub browser").apply { url = provider.url; clientId = "gh"; clientSecret = "s"; allowedOrganizations = listOf("standin-org") } }
        // DOT_MATCHES_ALL lets the lazy group span lines and stop at this module's button,
        // capturing only that form's inputs.
        val (action, fields) = Regex("""<form method="get" action="([^"]*)">(.*?)<button type="submit">GitHub browser</button>""", RegexOption.DOT_MATCHES_ALL).find(loginPage())!!.destructured
        // Each hidden input becomes a query pair; its value is HTML-unescaped first and
        // URL-encoded after.
        val query = Regex("""name="([^"]*)" value="([^"]*)"""").findAll(fields).joinToString("&") { "${it.groupValues[1]}=${q(unescapeHtml(it.groupValues[2]))}" }
        // The form action redirects to the provider and the provider redirects back to the
        // landing, which is the response passed on.
        assertEquals("ann@example.org", browserLogin(github, get(get(get("${unescapeHtml(action)}?$query").next()).next())))
    }

    @Test
    fun `a browser logs in through a Google module from the hub's start to the token, landing at the legacy CAS address`() {
        // usesOldReturnUri makes the provider's redirect go back to the older CAS landing path,
        // which the next line checks.
        val google = asRoot { XdGoogleAuthModule.new("Google browser").apply { url = "${provider.url}/o/oauth2"; clientId = "g"; clientSecret = "s"; usesOldReturnUri = true } }
        assertTrue("/cas/google/landing?" in get(toProvider(google)).next())
        assertEquals("ann@example.org", browserLogin(google))
    }

    @Test
    fun `a browser logs in through a generic OAuth 2 module from the hub's start to the token`() {
        assertEquals("ann@example.org", browserLogin(asRoot {
            XdOAuth2AuthModule.new("OAuth browser", "${provider.url}/auth").apply {
                // Each path names where a value sits in the user info JSON, such as data/id for
                // the identifier.
                clientId = "o"; clientSecret = "s"; scope = "profile"; tokenUrl = "${provider.url}/token"; userInfoUrl = "${provider.url}/userinfo"
                userIdPath = "data/id"; userNamePath = "data/name"; userEmailPath = "data/email"; userEmailVerifiedPath = "data/verified"
                // The picture URL is this prefix followed by the picture id, so id p42 gives the
                // address asserted below.
                userPictureIdPath = "data/picture"; userPictureUrlPattern = "https://pictures.example.org/avatars/"
            }
        }))
        asRoot {
            // The identifier 42 is the value the provider gives at data/id.
            val details = XdOAuth2UserDetails.query(XdOAuth2UserDetails::identifier eq "42").first()
            assertEquals("https://pictures.example.org/avatars/p42", details.urlAvatar?.getAvatarURL(null, null))
            // Verified comes from data/verified, not from a default.
            assertEquals(true, details.email?.verified)
        }
    }

    @Test
    fun `a GitHub login is refused for a user of none of the allowed organizations, back on the login page`() {
        // With no allowed organization matched, the landing redirects back to the login page
        // instead of going on.
        val refused = URI.create(land(asRoot {
            XdGithubAuthModule.new("GitHub orgs").apply { url = provider.url; clientId = "gh"; clientSecret = "s"; allowedOrganizations = listOf("elsewhere") }
        }).next())
        assertTrue(refused.path.endsWith("/hub/auth/login"), refused.toString())
        assertTrue("message=github-organization-not-allowed" in refused.rawQuery, refused.toString())
    }

    @Test
    fun `a browser logs in through an account service module from the hub's start to the token`() {
        assertEquals("ann@example.org", browserLogin(asRoot { XdJBAAuthModule.new("Account browser", provider.url).apply { clientId = "a"; clientSecret = "s" } }))
    }

    @Test
    fun `a browser logs in through an OpenID module at an OpenID 2_0 provider, which gives the email by attribute exchange`() {
        assertEquals("ann@example.org", browserLogin(asRoot { XdOpenIDAuthModule.new("OpenID browser", "${provider.url}/openid") }))
    }

    /**
     * Values are URL-encoded; keys are sent as they stand.
     */
    private fun post(uri: String, form: Map<String, String>) = http.send(HttpRequest.newBuilder(URI.create(uri)).header("Content-Type", "application/x-www-form-urlencoded")
        .POST(HttpRequest.BodyPublishers.ofString(form.entries.joinToString("&") { "${it.key}=${q(it.value)}" })).build(), HttpResponse.BodyHandlers.ofString())

    /**
     * GET when json is null, otherwise POST with it; Basic auth as the hub's admin, and any status
     * but 200 fails with the body as the message.
     */
    private fun asAdmin(path: String, json: String? = null): String = http.send(HttpRequest.newBuilder(URI.create(rest + path)).header("Content-Type", "application/json")
        .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:PleaseChangeMyPassword1".toByteArray()))
        .apply { json?.let { POST(HttpRequest.BodyPublishers.ofString(it)) } }.build(), HttpResponse.BodyHandlers.ofString()).also { assertEquals(200, it.statusCode(), it.body()) }.body()

    @Test
    fun `a browser logs in through a SAML module at the hub's own identity provider, which posts its signed response to the module`() {
        val (idpEntityId, certificate) = asRoot {
            // The hub's own identity provider entity id and the certificate it signs with, from
            // its stored keystore.
            SpringUtils.getSpringContext().getBean(IdentityProviderMetadataDAO::class.java).get().let { it.entityId to KeyStoreDataExt(it.keyStore!!.data).certificate }
        }
        // The SHA-256 of the DER certificate as uppercase hex pairs joined by colons, so bytes
        // 0xAB and 0x0C give AB:0C.
        val fingerprint = MessageDigest.getInstance("SHA-256").digest(certificate.encoded).joinToString(":") { "%02X".format(it) }
        val module = asRoot {
            // The module's identity provider is the hub's own SAML endpoint, with the entity id
            // and fingerprint just read.
            XdSamlAuthModule.new("SAML", "$rest/saml2", "urn:hub:sp", idpEntityId, fingerprint).apply {
                loginAttributeName = "uid"; fullNameAttributeName = "displayName"; emailAttributeName = "mail"; isEmailVerified = true
            }
        }
        // The module's return address is its land endpoint, which the identity provider posts the
        // response to.
        val acs = "$rest/oauth2/interactive/federated/${asRoot { module.uuid }}/land"
        asAdmin("/saml2/serviceproviders", """{"name":"Hub SP","entityId":"urn:hub:sp","assertionConsumerUrl":"$acs"}""")
        // Registers the user who will sign in at the identity provider; the account must be
        // verified through the mailed link first.
        post("$rest/oauth2/interactive/register", mapOf("email" to "sam@example.org", "login" to "sam", "name" to "Sam", "password" to "sam-secret-1", "rememberMe" to "false"))
        // Takes the last mail whose text begins with the address and opens the verify link found
        // in it.
        assertEquals(200, get(Regex("""http://[^"\s<]*/verify/[0-9a-f-]+""").find(smtp.mails.last { it.startsWith("sam@example.org") })!!.value).statusCode())
        // the identity provider sends the browser to the hub's login, and after it to a page that posts the response to the module
        val auth = URI.create(get(toProvider(module)).next())
        // Logs in at the hub with the query of the authorization redirect, so the flow resumes
        // where it left off.
        val loggedIn = post("$rest/oauth2/interactive/login?${auth.rawQuery}", mapOf("username" to "sam", "password" to "sam-secret-1", "rememberMe" to "false"))
        val cookie = loggedIn.headers().allValues("Set-Cookie").first { it.startsWith("CASTGC=") && !it.startsWith("CASTGC=;") }.substringBefore(';')
        // Two redirects with the cookie lead to the page holding the form that posts the response.
        val page = get(get(loggedIn.next(), cookie).next(), cookie).body()
        // Matches action="..." and name="x" value="..." alike; for action the name group is empty,
        // so the key becomes action, and &amp; is restored.
        val form = Regex("""(action|name="(\w+)" value)="([^"]*)"""").findAll(page).associate { it.groupValues[2].ifEmpty { "action" } to it.groupValues[3].replace("&amp;", "&") }
        assertEquals(acs, form["action"])
        // The form's fields without action are posted to the return address, and that response is
        // the landing.
        assertEquals("sam@example.org", browserLogin(module, post(acs, form - "action")))
    }

    /** The picture's URL that the hub REST API gives in the profile of a new user, with the avatar it is given. */
    private fun avatarUrl(name: String, avatar: (XdUser) -> XdAvatar?): String {
        // The login is the name lowercased with spaces as dots, so A B becomes a.b; the avatar is
        // set before the uuid is read.
        val id = asRoot { XdUser.new(name.lowercase().replace(' ', '.'), name).also { it.profile.avatar = avatar(it) }.uuid }
        // Reads only the profile's avatar URL through the REST API as admin.
        return ObjectMapper().readTree(asAdmin("/users/$id?fields=profile(avatar(url))"))["profile"]["avatar"]["url"].asText()
    }

    @Test
    fun `a user without a picture gets one drawn with the name's initials, served by the hub`() {
        // A null avatar makes the hub draw one; the drawing's text holds the initials of the
        // name's two words.
        val drawn = get(avatarUrl("Dana Scully") { null })
        assertEquals("image/svg+xml", drawn.headers().firstValue("Content-Type").get())
        assertTrue(">DS<" in drawn.body(), drawn.body())
    }

    @Test
    fun `a picture at an address is given by its address`() {
        assertEquals("https://pictures.example.org/fox.png", avatarUrl("Fox Mulder") { XdURLAvatar.new(it, "https://pictures.example.org/fox.png") })
    }

    @Test
    fun `a picture of an email address is the avatar service's picture of the address's hash`() {
        // The hash is the MD5 of the address as lowercase hex, two digits per byte.
        val hash = MessageDigest.getInstance("MD5").digest("walter@example.org".toByteArray()).joinToString("") { "%02x".format(it) }
        assertEquals("https://www.gravatar.com/avatar/$hash?d=identicon", avatarUrl("Walter Skinner") { XdGravatar.new { email = "walter@example.org"; user = it } })
    }

    @Test
    fun `an uploaded picture is served by the hub as it was stored`() {
        // Arbitrary bytes, compared byte for byte after being served.
        val picture = byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10, 1, 2, 3)
        val url = avatarUrl("Monica Reyes") { XdDataAvatar.new { data = XdFile.new("image/png", picture); user = it } }
        // Read as bytes, so the comparison is not affected by any text decoding.
        val served = http.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofByteArray())
        assertEquals("image/png", served.headers().firstValue("Content-Type").get())
        assertEquals(picture.toList(), served.body().toList())
    }

    /**
     * A fresh 2048-bit RSA pair on each call.
     */
    private fun keys(): KeyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()

    /**
     * Signs with issuerKeys, so a self-signed certificate passes its own keys as both.
     */
    private fun certificate(subject: String, keys: KeyPair, issuer: String, issuerKeys: KeyPair, ca: Boolean, vararg hosts: String): X509Certificate {
        val now = System.currentTimeMillis()
        // The serial is the current time in milliseconds; validity runs from a minute ago to an
        // hour ahead, covering clock skew and the test run.
        val builder = JcaX509v3CertificateBuilder(X500Name(issuer), BigInteger.valueOf(now), Date(now - 60_000), Date(now + 3_600_000), X500Name(subject), keys.public)
            .addExtension(Extension.basicConstraints, true, BasicConstraints(ca))
        // Host names go in as DNS subject alternative names only when given, as for the server
        // certificate.
        if (hosts.isNotEmpty()) builder.addExtension(Extension.subjectAlternativeName, false, GeneralNames(hosts.map { GeneralName(GeneralName.dNSName, it) }.toTypedArray()))
        return JcaX509CertificateConverter().getCertificate(builder.build(JcaContentSignerBuilder("SHA256withRSA").build(issuerKeys.private)))
    }
}
