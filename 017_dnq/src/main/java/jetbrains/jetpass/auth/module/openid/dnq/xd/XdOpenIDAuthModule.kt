/*
 * Stores an OpenID provider's settings as an external auth module entity and connects them to the
 * login flow. The companion creates instances with attribute-exchange schema URLs already filled
 * in. The class builds a federated authentication handler from the entity's timeouts and a DAO
 * container taken from Spring. Credentials are accepted only when the inherited checks pass and
 * the request points at this very entity. Its login descriptor carries a name, a start URL keyed
 * by uuid, and an icon.
 */
package jetbrains.jetpass.auth.module.openid.dnq.xd

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.api.authority.details.UserDetails
import jetbrains.jetpass.api.authority.module.Credentials
import jetbrains.jetpass.auth.module.dnq.authentication.AuthUrl
import jetbrains.jetpass.auth.module.dnq.authentication.ServletRequestCredentials
import jetbrains.jetpass.auth.module.dnq.ui.json.ButtonAuthModuleJSON
import jetbrains.jetpass.auth.module.openid.dnq.persistence.OpenIDFederatedAuthenticationHandler
import jetbrains.jetpass.auth.module.openid.dnq.ui.login.OpenIdConsumer
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.jetpass.userManagement.persistence.toDataURI
import jetbrains.jetpass.userManagement.persistence.dnq.XdFile
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObjectNaturalEntityType
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdExternalAuthModule

import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdStringProp
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.simple.url

class XdOpenIDAuthModule(entity: Entity) : XdExternalAuthModule(entity) {
    override val type: String
        get() = "OpenID Provider"

    /**
     * Each of the five schema fields is trimmed on write and must be in URL form; new fills all
     * five with axschema.org defaults.
     */
    var emailSchema: String? by xdStringProp(trimmed = true) { url() }
    var firstNameSchema: String? by xdStringProp(trimmed = true) { url() }
    var lastNameSchema: String? by xdStringProp(trimmed = true) { url() }
    var fullNameSchema: String? by xdStringProp(trimmed = true) { url() }
    var avatarSchema: String? by xdStringProp(trimmed = true) { url() }
    var urlPattern: String? by xdStringProp()
    var isEmailVerified by xdBooleanProp()
    /**
     * Deleting the module also deletes its button file, while deleting the file only clears this
     * link.
     */
    var buttonFile: XdFile? by xdLink0_1(XdFile, onDelete = OnDeletePolicy.CASCADE, onTargetDelete = OnDeletePolicy.CLEAR)

    override fun getAuthenticationHandler(): OpenIDFederatedAuthenticationHandler {
        // The consumer is built inside legacyTransactional, with the connection and read timeouts
        // read from this entity.
        return OpenIDFederatedAuthenticationHandler(
                this,
                legacyTransactional<OpenIdConsumer> { OpenIdConsumer(connectionTimeout, readTimeout) },
                daoContainer)
    }

    // Falls back to the bundled OpenID icon when no button file is set
    val iconURI: String?
        get() = buttonFile?.let { toDataURI(it) } ?: defaultIcon

    // Besides the inherited check, the URL may match the configured pattern, ignoring case
    override fun matchesUrl(url: String?): Boolean {
        return super.matchesUrl(url) || run {
            val pattern = urlPattern
            pattern != null && url != null && url.matches(Regex(pattern, RegexOption.IGNORE_CASE))
        }
    }

    override fun isApplicable(credentials: Credentials): Boolean {
        // A request tied to another module's entity is rejected even when the inherited checks
        // pass.
        return super.isApplicable(credentials) && credentials is ServletRequestCredentials &&
                credentials.authSettingModule == entity
    }

    override fun getAuthModuleDescriptor(authUrl: AuthUrl): ButtonAuthModuleJSON {
        return ButtonAuthModuleJSON().apply {
            name = this@XdOpenIDAuthModule.name
            // The start URL is keyed by this module's uuid, so it tracks the entity rather than
            // its display name.
            url = authUrl.getFederatedStartURL(uuid)
            icon = iconURI
        }
    }

    override fun getCredentialsType(): Class<ServletRequestCredentials> {
        return ServletRequestCredentials::class.java
    }

    override fun serialize(userDetails: UserDetails): String? {
        throw UnsupportedOperationException("Serialization for OpenID user details is not supported")
    }

    override fun deserialize(jsonUserDetails: String?): UserDetails? {
        throw UnsupportedOperationException("Deserialization for OpenID user details is not supported")
    }

    companion object : XdUUIDObjectNaturalEntityType<XdOpenIDAuthModule>("OpenIDAuthSetting") {
        /**
         * The icon is loaded once when the companion initializes, and the !! makes that
         * initialization fail if the conversion returns null.
         */
        private val defaultIcon = toDataURI(XdOpenIDAuthModule::class.java.classLoader.getResourceAsStream("img/openid/OpenID_icon.png"), "image/png")!!

        fun new(
                name: String? = null,
                url: String? = null
        ): XdOpenIDAuthModule {
            return new {
                // init runs first, and the schema defaults are then assigned; new has no
                // parameters for choosing other schemas.
                init(name, url)

                emailSchema = "http://axschema.org/contact/email"
                firstNameSchema = "http://axschema.org/namePerson/first"
                lastNameSchema = "http://axschema.org/namePerson/last"
                fullNameSchema = "http://axschema.org/namePerson"
                avatarSchema = "http://axschema.org/media/image/default"
            }
        }
    }
}

/**
 * Every handler created by getAuthenticationHandler receives this container, which the
 * SpringUtils.bean delegate supplies.
 */
internal val daoContainer: JetPassDAOContainer by SpringUtils.bean()
