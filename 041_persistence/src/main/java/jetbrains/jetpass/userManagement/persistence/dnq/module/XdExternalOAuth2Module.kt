package jetbrains.jetpass.userManagement.persistence.dnq.module

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.auth.module.dnq.authentication.AuthUrl
import jetbrains.jetpass.auth.module.dnq.authentication.ServletRequestCredentials
import jetbrains.jetpass.auth.module.dnq.ui.json.ButtonAuthModuleJSON
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObjectNaturalEntityType
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdStringProp

/**
 * A module that logs users in through an OAuth 2.0 server, as a client of it: the login page shows
 * a button that starts the login there, and the server sends the browser back to the redirect URI.
 */
abstract class XdExternalOAuth2Module(entity: Entity) : XdExternalAuthModule(entity) {
    companion object : XdUUIDObjectNaturalEntityType<XdExternalOAuth2Module>("JPExternalOAuth2Module")

    var clientId by xdStringProp(trimmed = true)
    var clientSecret by xdStringProp(trimmed = true)

    /** Whether the server knows the hub by the module kind's old return address rather than the module's own. */
    var usesOldReturnUri by xdBooleanProp()

    abstract fun getRedirectUri(authUrl: AuthUrl): String

    abstract fun getIconUri(authUrl: AuthUrl): String

    /**
     * Its login comes back as a request to the hub rather than as a login and password, and
     * isApplicable checks credentials against this type.
     */
    override fun getCredentialsType(): Class<ServletRequestCredentials> = ServletRequestCredentials::class.java

    override fun getAuthModuleDescriptor(authUrl: AuthUrl) = ButtonAuthModuleJSON().also {
        it.name = name
        // The button points at the hub's federated start URL for this module, which is found by
        // its uuid, not straight at the server.
        it.url = authUrl.getFederatedStartURL(uuid)
        it.icon = getIconUri(authUrl)
    }
}
