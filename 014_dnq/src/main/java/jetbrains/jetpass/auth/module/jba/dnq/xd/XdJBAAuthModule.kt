package jetbrains.jetpass.auth.module.jba.dnq.xd

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.auth.module.dnq.authentication.AuthUrl
import jetbrains.jetpass.auth.module.jba.dnq.ui.login.JBAFederatedAuthenticationHandler
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.jetpass.userManagement.persistence.authmodule.WebTargetCache
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObjectNaturalEntityType
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdExternalOAuth2Module
import kotlinx.dnq.xdStringProp

private val daoContainer: JetPassDAOContainer by SpringUtils.bean()
private val webTargetCache: WebTargetCache by SpringUtils.bean()

/**
 * Logs users in with their accounts at the maker's account service, an OAuth 2.0 server of the
 * hub's kind at the url; users change their passwords there.
 */
class XdJBAAuthModule(entity: Entity) : XdExternalOAuth2Module(entity) {
    // Unlike the GitHub module, no scope is set. The url may be null; derived addresses then start
    // with the bare path.
    companion object : XdUUIDObjectNaturalEntityType<XdJBAAuthModule>("JBAAuthSetting") {
        fun new(name: String?, url: String?): XdJBAAuthModule = new { init(name, url) }
    }

    override val type: String = "JBA"

    /** Where users of the account service change their passwords. */
    var changePasswordUri by xdStringProp(trimmed = true)

    // A new handler on each call, with the client from webTargetCache for this module.
    override fun getAuthenticationHandler() = JBAFederatedAuthenticationHandler(this, webTargetCache.getOrCreateClient(this), daoContainer)

    // Always the per-module return URL; there is no older shared path here.
    override fun getRedirectUri(authUrl: AuthUrl): String = authUrl.getFederatedReturnURL(uuid)

    override fun getIconUri(authUrl: AuthUrl): String = url.orEmpty().trimEnd('/') + "/favicon.ico"
}
