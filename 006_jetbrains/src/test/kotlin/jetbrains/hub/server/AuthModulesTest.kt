package jetbrains.hub.server

import com.jetbrains.bundle.start.BundleStart
import jetbrains.jetpass.api.authority.module.AuthModule
import jetbrains.jetpass.auth.module.clientcert.rest.client.api.ClientCertificateAuthModule
import jetbrains.jetpass.auth.module.clientcert.rest.client.json.ClientcertificateauthmoduleJSON
import jetbrains.jetpass.auth.module.core.dnq.xd.XdCoreAuthModule
import jetbrains.jetpass.auth.module.core.rest.client.json.CoreauthmoduleJSON
import jetbrains.jetpass.auth.module.dnq.authentication.AuthUrl
import jetbrains.jetpass.auth.module.dnq.authentication.FederatedAuthenticationHandler
import jetbrains.jetpass.auth.module.dnq.authentication.ServletRequestCredentials
import jetbrains.jetpass.auth.module.dnq.authentication.State
import jetbrains.jetpass.auth.module.github.dnq.xd.XdGithubAuthModule
import jetbrains.jetpass.auth.module.github.rest.client.api.GithubAuthModule
import jetbrains.jetpass.auth.module.github.rest.client.json.GithubauthmoduleJSON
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
import jetbrains.jetpass.auth.module.openid.rest.client.api.OpenIDAuthModule
import jetbrains.jetpass.auth.module.openid.rest.client.json.OpenidauthmoduleJSON
import jetbrains.jetpass.auth.module.saml.rest.client.api.SamlAuthModule
import jetbrains.jetpass.auth.module.saml.rest.client.json.SamlauthmoduleJSON
import jetbrains.jetpass.dao.api.DataAccessException
import jetbrains.jetpass.rest.dto.AuthmoduleJSON
import java.lang.reflect.Proxy
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import javax.servlet.http.HttpServletRequest
import javax.ws.rs.core.UriBuilder
import java.math.BigInteger
import java.nio.file.Files
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.Date
import java.util.Properties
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
import jetbrains.jetpass.dao.dnq.api.authority.module.BaseAuthModuleProvider
import jetbrains.jetpass.dao.dnq.authModule.AuthModuleProviderManager
import jetbrains.jetpass.dao.duplicate.user.Reliability
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.service.api.HubPrincipalManager
import jetbrains.jetpass.spring.SpringUtils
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
 * the outside sign-in services on this machine, the modules' duplicate-user plug-ins and migrations.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class AuthModulesTest {
    private val dataDir = Files.createTempDirectory("hub-auth-modules")
    private lateinit var start: BundleStart
    private val provider = SignInProviderStandIn("ann", "secret1", "Ann Smith", "ann@example.org")
    private val loginContext = object : LoginContext {}

    private val dao get() = SpringUtils.getSpringContext().getBean(JetPassDAOContainer::class.java)

    /** Runs as the hub runs a login: as root, in a transaction. */
    private fun <T> asRoot(body: () -> T): T =
        SpringUtils.getSpringContext().getBean(HubPrincipalManager::class.java).runAsRoot { legacyTransactional { body() } }

    /** What a login with the details the module's handler gave ends in: the stored details (new ones for a new user). */
    private fun resolve(module: XdAuthModule, details: UserDetails): XdUser {
        @Suppress("UNCHECKED_CAST")
        val moduleProvider = SpringUtils.getSpringContext().getBean(AuthModuleProviderManager::class.java).getProvider(module) as BaseAuthModuleProvider<*, XdAuthModule>
        val result = moduleProvider.tryResolve(dao.jetPassUserDetailsDAO, module, details, loginContext) as ResolveResult.UserDetails
        return result.entity.toXd<jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserDetails>().user
    }

    private fun jiraModule(name: String, url: String) = asRoot {
        dao.jetPassAuthModuleDAO.create(JiraauthmoduleJSON().apply { this.name = name; serverUrl = url }, false)
        XdJiraAuthModule.query(XdJiraAuthModule::name eq name).first()
    }

    @BeforeAll
    fun startHub() {
        start = BundleStart(Properties().apply {
            setProperty(BundleStart.PORT, "0")
            setProperty(BundleStart.DATA_DIR, dataDir.toString())
        }, BundleStart.bundleParts()).also { it.start() }
    }

    @AfterAll
    fun stopHub() {
        start.stop()
        provider.close()
        dataDir.toFile().deleteRecursively()
    }

    @Test
    fun `a Jira module logs a new user in with the password its Jira server takes, and again into the same user`() {
        val jira = jiraModule("Jira", provider.url)
        val (name, email) = asRoot {
            val user = resolve(jira, jira.getAuthenticationHandler().authenticate(UsernamePasswordCredentials("ann", "secret1", null))!!)
            user.visibleName to user.details.toList().single().email?.email
        }
        assertEquals("Ann Smith" to "ann@example.org", name to email)
        asRoot {
            resolve(jira, jira.getAuthenticationHandler().authenticate(UsernamePasswordCredentials("ann", "secret1", null))!!)
            assertEquals(1, XdJiraUserDetails.query(XdJiraUserDetails::authSetting eq jira).toList().size)
        }
    }

    @Test
    fun `a Jira module refuses a password its server refuses, and fails when the server cannot be reached`() {
        val jira = jiraModule("Jira refusing", provider.url)
        asRoot { assertNull(jira.getAuthenticationHandler().authenticate(UsernamePasswordCredentials("ann", "wrong", null))) }
        val gone = jiraModule("Jira gone", "http://localhost:1")
        val failure = assertThrows(AuthenticationException::class.java) {
            asRoot { gone.getAuthenticationHandler().authenticate(UsernamePasswordCredentials("ann", "secret1", null)) }
        }
        assertEquals("jira-user-fetch", failure.code)
    }

    @Test
    fun `a client certificate of a trusted issuer logs its user in, one of another issuer is refused`() {
        val caKeys = keys()
        val ca = certificate("CN=Stand-in CA", caKeys, "CN=Stand-in CA", caKeys, true)
        val userCertificate = certificate("CN=Bob,EMAILADDRESS=bob@example.org", keys(), "CN=Stand-in CA", caKeys, false)
        val module = asRoot {
            XdClientCertificateAuthModule.new("Certificates").also { module ->
                module.trustedIssuers.add(XdCertificate.new { name = "Stand-in CA"; data = Base64.getEncoder().encodeToString(ca.encoded) })
                XdUser.new("bob").details.add(XdClientCertificateUserDetails.new(userCertificate.thumbprint(), null, module))
            }
        }
        fun login(certificate: X509Certificate) = asRoot {
            module.getAuthenticationHandler().authenticate(X509CertificateCredentials(listOf(X509ClientCertificate(certificate)), loginContext))
                ?.let { resolve(module, it).login }
        }
        assertEquals("bob", login(userCertificate))
        val otherKeys = keys()
        val stranger = certificate("CN=Eve", keys(), "CN=Other CA", otherKeys, false)
        assertEquals("client-certificate-invalid", assertThrows(AuthenticationException::class.java) { login(stranger) }.code)
    }

    @Test
    fun `the modules' duplicate-user plug-ins join users whose Jira logins are the same`() {
        val jira = jiraModule("Jira duplicates", provider.url)
        val clusters = asRoot {
            val users = listOf("carl", "carl.b").map { login ->
                XdUser.new(login).also { it.details.add(XdJiraUserDetails.new("carl", null, jira)) }
            }
            val manager = SpringUtils.getSpringContext().autowireCapableBeanFactory.createBean(FindUserDuplicatesManager::class.java)
            manager.findDuplicates(Reliability.SOMETHING, users).map { cluster -> cluster.users.keys.map { it.login }.sorted() }
        }
        assertEquals(listOf(listOf("carl", "carl.b")), clusters)
    }

    @Test
    fun `the modules' data migrations are in the hub's migration chain and ran at the first start`() {
        asRoot {
            listOf("JiraLogin", "RemoveEventsAboutDeletedEntityTypes").forEach {
                assertTrue(XdDatabaseMigration.query(XdDatabaseMigration::name eq it).any(), it)
            }
        }
    }

    /** Creates a module of the JSON's kind, changes one setting, finds it listed with the change, deletes it. */
    private fun <J : AuthmoduleJSON> crud(create: J, change: J, read: (AuthModule) -> Any?, expected: Any?) {
        val modules = dao.jetPassAuthModuleDAO
        val id = asRoot { modules.create(create, false).id }
        asRoot { modules.update(id, change, false) }
        assertEquals(expected, asRoot { read(modules.getAllItems().first { it.id == id }) })
        asRoot { modules.delete(id, null, false) }
        assertTrue(asRoot { modules.getAllItems().none { it.id == id } })
    }

    @Test
    fun `each kind of module is created, configured, listed and deleted, and the built-in module can be neither made nor deleted`() {
        crud(JiraauthmoduleJSON().apply { name = "J" }, JiraauthmoduleJSON().apply { url = provider.url }, { (it as JiraAuthModule).url }, provider.url)
        crud(GoogleauthmoduleJSON().apply { name = "G" }, GoogleauthmoduleJSON().apply { clientId = "g-client" }, { (it as GoogleAuthModule).clientId }, "g-client")
        crud(GithubauthmoduleJSON().apply { name = "GH" }, GithubauthmoduleJSON().apply { setAllowedOrganizations(listOf("acme", "umbrella")) },
            { (it as GithubAuthModule).allowedOrganizations }, listOf("acme", "umbrella"))
        crud(Oauth2authmoduleJSON().apply { name = "O" }, Oauth2authmoduleJSON().apply { tokenUrl = "${provider.url}/token" }, { (it as OAuth2AuthModule).tokenUrl }, "${provider.url}/token")
        crud(OpenidauthmoduleJSON().apply { name = "OID" }, OpenidauthmoduleJSON().apply { urlPattern = "https://id\\..*" }, { (it as OpenIDAuthModule).urlPattern }, "https://id\\..*")
        crud(SamlauthmoduleJSON().apply { name = "S"; spEntityId = "hub-sp"; idpEntityId = "idp"; certificateFingerprint = "ab:cd" },
            SamlauthmoduleJSON().apply { loginAttributeName = "uid" }, { (it as SamlAuthModule).loginAttributeName }, "uid")
        crud(JbaauthmoduleJSON().apply { name = "A" }, JbaauthmoduleJSON().apply { changePasswordUri = "${provider.url}/password" },
            { (it as JBAAuthModule).changePasswordUri }, "${provider.url}/password")
        crud(ClientcertificateauthmoduleJSON().apply { name = "C" }, ClientcertificateauthmoduleJSON().apply { emailRdn = "E" },
            { (it as ClientCertificateAuthModule).emailRdn }, "E")
        assertThrows(DataAccessException::class.java) { asRoot { dao.jetPassAuthModuleDAO.create(CoreauthmoduleJSON().apply { name = "Second" }, false) } }
        assertThrows(Exception::class.java) { asRoot { dao.jetPassAuthModuleDAO.delete(XdCoreAuthModule.instance.uuid, null, false) } }
    }

    private val http = HttpClient.newHttpClient()

    /** A request that carries only the parameters, as the provider's redirect back gives them. */
    private fun request(location: String): HttpServletRequest {
        val parameters = URI.create(location).query.split('&').associate { it.substringBefore('=') to it.substringAfter('=') }
        return Proxy.newProxyInstance(javaClass.classLoader, arrayOf(HttpServletRequest::class.java)) { _, method, args ->
            if (method.name == "getParameter") parameters[args[0]] else null
        } as HttpServletRequest
    }

    private val authUrl = object : AuthUrl {
        override val builder: UriBuilder get() = UriBuilder.fromUri("http://localhost:${start.port}/hub/api/rest")
        override val oAuth2AuthEndpoint: String get() = builder.path("oauth2/auth").build().toString()
        override fun withParameters(parameters: Map<String, String>): AuthUrl = this
    }

    /**
     * A federated login through the module as the login pages run it: the handler sends the browser to the
     * provider, the provider sends it back with a code, and the handler's details resolve to a user.
     */
    private fun federatedLogin(moduleOf: () -> XdAuthModule): Pair<String?, String?> = asRoot {
        val module = moduleOf()
        val handler = module.getAuthenticationHandler() as FederatedAuthenticationHandler<*>
        val state = State(emptyMap(), false, handler.getReturnUri(authUrl), false)
        val toProvider = handler.start(request("http://localhost/?"), state, "state-1", authUrl).location.toString()
        val back = http.send(HttpRequest.newBuilder(URI.create(toProvider)).build(), HttpResponse.BodyHandlers.discarding()).headers().firstValue("Location").get()
        val returned = request(back)
        assertEquals(state, handler.restoreState(returned, authUrl) { if (it == "state-1") state else null })
        val user = resolve(module, handler.authenticate(ServletRequestCredentials(module.entity, returned, state, authUrl)) as UserDetails)
        user.visibleName to user.details.toList().single { it.authSetting == module }.email?.email
    }

    @Test
    fun `federated logins of GitHub, generic OAuth 2, and the account service ask the provider at the module's URL`() {
        val github = federatedLogin {
            XdGithubAuthModule.new("GitHub login").apply { url = provider.url; clientId = "gh"; clientSecret = "gh-secret"; allowedOrganizations = listOf("standin-org") }
        }
        assertEquals("Ann Smith" to "ann@example.org", github)
        assertEquals("Ann Smith" to "ann@example.org", federatedLogin {
            XdOAuth2AuthModule.new("OAuth login", "${provider.url}/auth").apply {
                clientId = "o"; clientSecret = "o-secret"; scope = "profile email"; tokenUrl = "${provider.url}/token"; userInfoUrl = "${provider.url}/userinfo"
                userIdPath = "data/id"; userNamePath = "data/name"; userEmailPath = "data/email"; userEmailVerifiedPath = "data/verified"
                userPictureIdPath = "data/picture"; userPictureUrlPattern = "https://pictures.example.org/avatars/"
            }
        })
        asRoot {
            val details = XdOAuth2UserDetails.query(XdOAuth2UserDetails::identifier eq "42").first()
            assertEquals("https://pictures.example.org/avatars/p42", details.urlAvatar?.getAvatarURL(null, null))
            assertEquals(true, details.email?.verified)
        }
        assertEquals("Ann Smith" to "ann@example.org", federatedLogin {
            XdJBAAuthModule.new("Account login", provider.url).apply { clientId = "a"; clientSecret = "a-secret" }
        })
    }

    @Test
    fun `a GitHub login is refused for a user of none of the allowed organizations`() {
        val failure = assertThrows(AuthenticationException::class.java) {
            federatedLogin {
                XdGithubAuthModule.new("GitHub orgs").apply { url = provider.url; clientId = "gh"; clientSecret = "s"; allowedOrganizations = listOf("elsewhere") }
            }
        }
        assertEquals("github-organization-not-allowed", failure.code)
    }

    private fun keys(): KeyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()

    private fun certificate(subject: String, keys: KeyPair, issuer: String, issuerKeys: KeyPair, ca: Boolean): X509Certificate {
        val now = System.currentTimeMillis()
        val builder = JcaX509v3CertificateBuilder(X500Name(issuer), BigInteger.valueOf(now), Date(now - 60_000), Date(now + 3_600_000), X500Name(subject), keys.public)
            .addExtension(Extension.basicConstraints, true, BasicConstraints(ca))
        return JcaX509CertificateConverter().getCertificate(builder.build(JcaContentSignerBuilder("SHA256withRSA").build(issuerKeys.private)))
    }
}
