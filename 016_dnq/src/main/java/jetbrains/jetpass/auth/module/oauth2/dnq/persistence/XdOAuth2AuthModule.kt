/*
 * Stores the settings of an OAuth 2.0 login module as a database entity: the scope, the token and
 * user-info endpoints, and the response paths that give the user's id, email, name and picture.
 * Each string is trimmed and format-checked when it is set. A flush that leaves the module enabled
 * after its disabled flag changed requires four of these fields. The entity also builds its own
 * authentication handler, icon and redirect URI.
 */
package jetbrains.jetpass.auth.module.oauth2.dnq.persistence

import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.database.exceptions.NullPropertyException
import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.auth.module.dnq.authentication.AuthUrl
import jetbrains.jetpass.auth.module.oauth2.dnq.client.OAuth2API
import jetbrains.jetpass.userManagement.persistence.toDataURI
import jetbrains.jetpass.userManagement.persistence.dnq.XdFile
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObjectNaturalEntityType
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdExternalOAuth2Module
import jetbrains.jetpass.userManagement.persistence.dnq.urlext
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.simple.PropertyConstraintBuilder
import kotlinx.dnq.simple.regex
import kotlinx.dnq.util.entityType
import kotlinx.dnq.util.getDBName
import kotlinx.dnq.util.hasChanges
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdStringProp

class XdOAuth2AuthModule(entity: Entity) : XdExternalOAuth2Module(entity) {

    companion object : XdUUIDObjectNaturalEntityType<XdOAuth2AuthModule>("OAuth2AuthSetting") {
        /**
         * Built once when the companion is first used, then returned by iconUrl for every module
         * that has no linked button file.
         */
        private val defaultIcon = toDataURI(XdOAuth2AuthModule::class.java.classLoader.getResourceAsStream("img/oauth2/OAuth2_icon.png"), "image/png")!!

        fun new(name: String?, serverUrl: String?): XdOAuth2AuthModule {
            return new {
                init(name, serverUrl)
            }
        }
    }

    // Slash-separated path of segments without whitespace
    fun PropertyConstraintBuilder<*, String>.propertyPath() {
        // Each segment needs at least one character that is neither whitespace nor a slash, so
        // "user/id" matches while "/id", "user//id" and "user/" do not.
        val segment = "[^\\s/]+"
        regex(Regex("$segment(/$segment)*"))
    }

    /**
     * Trimming happens before the check, so " openid email " is stored as "openid email", but
     * "openid  email" fails because of its double space.
     */
    var scope by xdStringProp(trimmed = true) {
        // Space-separated list of scope tokens
        regex(Regex("[\\x21\\x23-\\x5B\\x5D-\\x7E]+( [\\x21\\x23-\\x5B\\x5D-\\x7E]+)*"))
    }
    var tokenUrl by xdStringProp(trimmed = true) { urlext() }
    var formClientAuth by xdBooleanProp()

    var userInfoUrl by xdStringProp(trimmed = true) { urlext() }
    var userIdPath by xdStringProp(trimmed = true) { propertyPath() }
    var userEmailUrl by xdStringProp(trimmed = true) { urlext() }
    var userEmailPath by xdStringProp(trimmed = true) { propertyPath() }
    var userEmailVerifiedPath by xdStringProp(trimmed = true) { propertyPath() }
    var userNamePath by xdStringProp(trimmed = true) { propertyPath() }
    var userPictureIdPath by xdStringProp(trimmed = true) { propertyPath() }
    var userPictureUrlPattern by xdStringProp(trimmed = true) { urlext() }

    var isEmailVerifiedByDefault by xdBooleanProp()

    override fun beforeFlush() {
        super.beforeFlush()
        // These checks run only when disabled has changed in this transaction and is now false, so
        // a module can be saved incomplete while it stays disabled.
        if (hasChanges(XdOAuth2AuthModule::disabled) && !disabled) {
            scope ?: throw NullPropertyException(entity as TransientEntity, XdOAuth2AuthModule::scope.getDBName(XdOAuth2AuthModule::class.entityType))
            tokenUrl ?: throw NullPropertyException(entity as TransientEntity, XdOAuth2AuthModule::tokenUrl.getDBName(XdOAuth2AuthModule::class.entityType))
            userInfoUrl ?: throw NullPropertyException(entity as TransientEntity, XdOAuth2AuthModule::userInfoUrl.getDBName(XdOAuth2AuthModule::class.entityType))
            userIdPath ?: throw NullPropertyException(entity as TransientEntity, XdOAuth2AuthModule::userIdPath.getDBName(XdOAuth2AuthModule::class.entityType))
        }
    }

    override val type: String = "OAuth 2.0"

    /**
     * Deleting this module also deletes its button file, while deleting the file only clears this
     * link.
     */
    var buttonFile by xdLink0_1(XdFile, onDelete = OnDeletePolicy.CASCADE, onTargetDelete = OnDeletePolicy.CLEAR)

    override fun getAuthenticationHandler(): OAuth2FederatedAuthenticationHandler {
        return OAuth2FederatedAuthenticationHandler(
                this,
                OAuth2API(webTargetCache.getOrCreateClient(this)),
                daoContainer
        )
    }

    val iconUrl: String
        get() = buttonFile?.let { toDataURI(it) } ?: defaultIcon

    override fun getIconUri(authUrl: AuthUrl) = iconUrl

    /**
     * The return URL is built from this module's uuid.
     */
    override fun getRedirectUri(authUrl: AuthUrl) = authUrl.getFederatedReturnURL(uuid)
}
