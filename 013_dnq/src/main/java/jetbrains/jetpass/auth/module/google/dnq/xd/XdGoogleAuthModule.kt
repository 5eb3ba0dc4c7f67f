/*
 * Stores a Google OAuth2 login module as an entity and supplies what the login flow asks of it:
 * URL matching, an authentication handler, and redirect and icon URIs. The handler is built fresh
 * on each call from Spring beans declared in XdGoogleAuthModuleKt. activeID gives the stored
 * module's uuid only when that module is usable.
 */
package jetbrains.jetpass.auth.module.google.dnq.xd

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.auth.module.dnq.authentication.AuthUrl
import jetbrains.jetpass.auth.module.google.dnq.ui.login.GoogleAPI
import jetbrains.jetpass.auth.module.google.dnq.ui.login.GoogleFederatedAuthenticationHandler
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObjectNaturalEntityType
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdExternalOAuth2Module
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.xdStringProp

class XdGoogleAuthModule(entity: Entity) : XdExternalOAuth2Module(entity) {

    companion object : XdUUIDObjectNaturalEntityType<XdGoogleAuthModule>("GoogleAuthSetting") {
        val URL: String = "https://accounts.google.com/o/oauth2"
        val URL_REGEX = Regex("https?://www\\.google\\.com/.*/o8.*", RegexOption.IGNORE_CASE)

        /**
         * Only the first module from all() is checked, so a null result does not rule out another
         * qualifying module; disabled, or a missing client id or secret, also yields null.
         */
        val activeID: String?
            get() = legacyTransactional {
                all().firstOrNull()?.let { module ->
                    module.uuid.takeIf {
                        !module.disabled && module.clientId != null && module.clientSecret != null
                    }
                }
            }

        fun new(name: String?): XdGoogleAuthModule = new {
            init(name, URL)
        }
    }

    override val type: String = "Google"

    override fun matchesUrl(url: String?): Boolean {
        // A null url is tested as an empty string, which this regex cannot match, so only the
        // superclass can accept it.
        return super.matchesUrl(url) || URL_REGEX.matches(url ?: "")
    }

    override fun getAuthenticationHandler(): GoogleFederatedAuthenticationHandler {
        return GoogleFederatedAuthenticationHandler(this, GoogleAPI(webTargetCache.getOrCreateClient(this)), daoContainer)
    }

    override fun getRedirectUri(authUrl: AuthUrl): String = if (usesOldReturnUri) {
        authUrl.builder.path("/cas/google/landing").build().toASCIIString()
    } else {
        authUrl.getFederatedReturnURL(uuid)
    }

    override fun getIconUri(authUrl: AuthUrl): String = authUrl.builder.path("/cas/google/icon").build().toASCIIString()

    var newUserRestrictDomain by xdStringProp(trimmed = true)
}
