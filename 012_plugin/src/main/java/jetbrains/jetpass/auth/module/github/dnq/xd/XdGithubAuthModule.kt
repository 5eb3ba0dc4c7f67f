package jetbrains.jetpass.auth.module.github.dnq.xd

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.auth.module.dnq.authentication.AuthUrl
import jetbrains.jetpass.auth.module.github.dnq.ui.login.GithubAPI
import jetbrains.jetpass.auth.module.github.dnq.ui.login.GithubFederatedAuthenticationHandler
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.jetpass.userManagement.persistence.authmodule.WebTargetCache
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObjectNaturalEntityType
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdExternalOAuth2Module
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.xdStringProp

/**
 * These are shared by all GitHub modules. The entity takes its beans from the Spring context here,
 * not through its constructor.
 */
private val daoContainer: JetPassDAOContainer by SpringUtils.bean()
private val webTargetCache: WebTargetCache by SpringUtils.bean()

/**
 * Logs users in with their GitHub accounts (github.com, or a GitHub server at the url); new users
 * may be limited to the members of some organizations.
 */
class XdGithubAuthModule(entity: Entity) : XdExternalOAuth2Module(entity) {
    companion object : XdUUIDObjectNaturalEntityType<XdGithubAuthModule>("GithubAuthSetting") {
        const val URL = "https://github.com"

        /** The id of the first GitHub module, when it is enabled and has its client id and secret. */
        val activeID: String?
            get() = legacyTransactional {
                // Only the first module counts. If it is disabled or lacks a client id or secret,
                // the result is null even when a later module would qualify.
                all().firstOrNull()?.takeIf { !it.disabled && it.clientId != null && it.clientSecret != null }?.uuid
            }

        /**
         * New modules point at github.com. read:org lets the login check organization membership,
         * and user:email lets it read the account's addresses.
         */
        fun new(name: String?): XdGithubAuthModule = new {
            init(name, URL)
            scope = "read:org user:email"
        }
    }

    override val type: String = "GitHub"

    var scope by xdStringProp(trimmed = true)
    private var allowedOrganizationsText by xdStringProp(dbName = "allowedOrganizations")

    // Kept as one comma-joined text: ["a", "b"] is stored as "a,b" and read back as the same list.
    // Null stays null.
    var allowedOrganizations: List<String>?
        get() = allowedOrganizationsText?.split(',')
        set(value) {
            allowedOrganizationsText = value?.joinToString(",")
        }

    /** The REST API of the GitHub at the url: api.github.com for github.com, else the server's /api/v3. */
    val apiUrl: String
        get() = url.orEmpty().trimEnd('/').let { if (it.equals(URL, ignoreCase = true)) "https://api.github.com" else "$it/api/v3" }

    // A new handler on each call. Its client comes from webTargetCache for this module.
    override fun getAuthenticationHandler() =
        GithubFederatedAuthenticationHandler(this, GithubAPI(webTargetCache.getOrCreateClient(this)), daoContainer)

    // The result must match the callback registered at GitHub for the client id. Modules with
    // usesOldReturnUri keep the shared path, and all others get one by their uuid.
    override fun getRedirectUri(authUrl: AuthUrl): String = if (usesOldReturnUri) {
        authUrl.builder.path("/cas/github/landing").build().toASCIIString()
    } else {
        authUrl.getFederatedReturnURL(uuid)
    }

    override fun getIconUri(authUrl: AuthUrl): String = authUrl.builder.path("/cas/github/icon").build().toASCIIString()
}
