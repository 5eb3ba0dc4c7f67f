/*
 * Live view of a stored OAuth 2.0 module as the OAuth2AuthModule API. Each getter reads one
 * property of the XdOAuth2AuthModule entity inside legacyTransactional at call time, so nothing is
 * cached and changes to the entity show on the next call. Shared module settings come from
 * JetPassExternalOAuth2Module.
 */
package jetbrains.jetpass.auth.module.oauth2.dnq.dao

import jetbrains.jetpass.auth.module.oauth2.dnq.persistence.XdOAuth2AuthModule
import jetbrains.jetpass.auth.module.oauth2.rest.client.api.OAuth2AuthModule
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.authModule.JetPassExternalOAuth2Module
import jetbrains.jetpass.dnq.legacyTransactional

/**
 * OAuth2AuthModuleProvider.wrapEntity creates this wrapper for each entity it hands out.
 */
class JetPassOAuth2AuthModule(xd: XdOAuth2AuthModule, container: JetPassDAOContainer) :
    JetPassExternalOAuth2Module<XdOAuth2AuthModule>(xd, container), OAuth2AuthModule {
    /**
     * This is the stored, space-separated scope string, which getCodeFlow splits.
     */
    override fun getScope(): String? = legacyTransactional { xd.scope }
    override fun getTokenUrl(): String? = legacyTransactional { xd.tokenUrl }
    override fun isFormClientAuth(): Boolean = legacyTransactional { xd.formClientAuth }
    override fun getUserInfoUrl(): String? = legacyTransactional { xd.userInfoUrl }
    override fun getUserIdPath(): String? = legacyTransactional { xd.userIdPath }
    override fun getUserEmailUrl(): String? = legacyTransactional { xd.userEmailUrl }
    override fun getUserEmailPath(): String? = legacyTransactional { xd.userEmailPath }
    override fun getUserEmailVerifiedPath(): String? = legacyTransactional { xd.userEmailVerifiedPath }
    override fun getUserNamePath(): String? = legacyTransactional { xd.userNamePath }
    override fun getUserPictureIdPath(): String? = legacyTransactional { xd.userPictureIdPath }
    override fun getUserPictureUrlPattern(): String? = legacyTransactional { xd.userPictureUrlPattern }
    override fun isEmailVerifiedByDefault(): Boolean = legacyTransactional { xd.isEmailVerifiedByDefault }
    override fun getIconUrl(): String = legacyTransactional { xd.iconUrl }
}
