/*
 * Maps OAuth 2.0 accounts between the API type OAuth2UserDetails and the stored
 * XdOAuth2UserDetails. createEntity stores a new account under its module, and updateEntity merges
 * later values from a login. wrapEntity gives a read-through view, and resolveUserDetails finds
 * the stored account with the same module and identifier.
 */
package jetbrains.jetpass.auth.module.oauth2.dnq.dao

import jetbrains.jetpass.auth.module.oauth2.dnq.persistence.XdOAuth2AuthModule
import jetbrains.jetpass.auth.module.oauth2.dnq.persistence.XdOAuth2UserDetails
import jetbrains.jetpass.auth.module.oauth2.rest.client.api.OAuth2UserDetails
import jetbrains.jetpass.dao.api.ItemNotFoundException
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.authority.details.JetPassBaseUserDetails
import jetbrains.jetpass.dao.dnq.api.authority.details.UserDetailsSerializer
import jetbrains.jetpass.dao.dnq.authModule.ExternalAuthModuleProvider
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.dnq.XdURLAvatar
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdAuthModule
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Component

/** Accounts at OAuth 2.0 servers, known by the server's id of the user within their module. */
@Component
class OAuth2UserDetailsSerializer : UserDetailsSerializer<OAuth2UserDetails, XdOAuth2UserDetails> {
    /**
     * Injected by Spring; wrapEntity needs it, and reading it before injection throws.
     */
    @Autowired
    @Qualifier("daoContainer")
    lateinit var daoContainer: JetPassDAOContainer

    override val entityType = XdOAuth2UserDetails
    override val apiType = OAuth2UserDetails::class

    override fun createEntity(item: OAuth2UserDetails, setting: XdAuthModule?): XdOAuth2UserDetails {
        // A null or empty identifier is refused, since resolveUserDetails finds accounts by it.
        val identifier = item.identifier?.takeIf { it.isNotEmpty() } ?: throw ItemNotFoundException("Identifier is required!")
        // A null setting, or a module of another kind, is refused.
        val module = setting as? XdOAuth2AuthModule ?: throw ItemNotFoundException("Auth provider is not found")
        return XdOAuth2UserDetails.new(identifier, item.email, item.fullName, item.avatar, module)
    }

    override fun updateEntity(xd: XdOAuth2UserDetails, item: OAuth2UserDetails) {
        // A null name leaves the stored one alone, an empty name clears it, and an equal name is
        // not written again.
        item.fullName?.let { if (it != xd.fullName) xd.fullName = it.ifEmpty { null } }
        // An existing avatar entity gets the new URL in place; otherwise one is created. A null
        // avatar keeps the old one.
        item.avatar?.let { url -> xd.urlAvatar?.let { it.url = url } ?: run { xd.urlAvatar = XdURLAvatar.new(url) } }
        // Only a given email is merged; identifier and module never change after creation.
        item.email?.let { xd.createOrUpdateEmailContact(it.email, it.isVerified) }
    }

    override fun wrapEntity(xd: XdOAuth2UserDetails): OAuth2UserDetails =
        object : JetPassBaseUserDetails<XdOAuth2UserDetails>(xd, daoContainer), OAuth2UserDetails {
            override fun getIdentifier(): String = legacyTransactional { xd.identifier }
            override val fullName: String? get() = legacyTransactional { xd.fullName }
            override fun getAvatar(): String? = legacyTransactional { xd.urlAvatar?.url }
        }

    override fun resolveUserDetails(item: OAuth2UserDetails): OAuth2UserDetails? = legacyTransactional {
        val module = ExternalAuthModuleProvider.resolveAuthModule(item.authModule, XdOAuth2AuthModule) ?: return@legacyTransactional null
        // Only accounts of the resolved module are searched, and the first one with the identifier
        // wins; an unknown module gives null.
        XdOAuth2UserDetails.query(XdOAuth2UserDetails::authSetting eq module).firstOrNull(XdOAuth2UserDetails::identifier eq item.identifier)?.toItem()
    }
}
