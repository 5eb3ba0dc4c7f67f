/*
 * Stores the settings of the built-in password auth module as one persistent entity. Initialising
 * the entity type forces a singleton with registration, password restore and two-factor support
 * on. A flush that switches reCAPTCHA on fails unless internal settings hold both captcha keys,
 * and deletion always throws. The stored flags feed the JSON descriptor, and login runs through a
 * password handler built from the Spring DAO container.
 */
package jetbrains.jetpass.auth.module.core.dnq.xd

import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.database.exceptions.ConstraintsValidationException
import jetbrains.exodus.database.exceptions.UserConstraintValidationException
import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.api.authority.details.UserDetails
import jetbrains.jetpass.api.authority.module.Credentials
import jetbrains.jetpass.auth.module.core.dnq.ui.CorePasswordAuthenticationHandler
import jetbrains.jetpass.auth.module.core.dnq.ui.json.CoreAuthModuleJSON
import jetbrains.jetpass.auth.module.dnq.authentication.AuthUrl
import jetbrains.jetpass.auth.module.dnq.authentication.UsernamePasswordCredentials
import jetbrains.jetpass.dao.api.DataAccessException
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.jetpass.userManagement.persistence.dnq.XdInternalSettings
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObjectNaturalEntityType
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdAuthModule
import jetbrains.jetpass.userManagement.persistence.dnq.xdSingleton

import kotlinx.dnq.util.hasChanges
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdIntProp

/**
 * Resolved through the Spring bean delegate; the only use here is building the authentication
 * handler.
 */
private val daoContainer: JetPassDAOContainer by SpringUtils.bean(null, false)

class XdCoreAuthModule(entity: Entity) : XdAuthModule(entity) {
    companion object : XdUUIDObjectNaturalEntityType<XdCoreAuthModule>("JPCoreUserAuthSetting") {
        val NAME = "Hub"
        val TYPE = "Build-in Authorization"

        /**
         * The setup block sets a name and enables three features; reCaptchaEnabled and
         * passwordStrengthPolicy are left unset.
         */
        val instance by xdSingleton<XdCoreAuthModule>(XdCoreAuthModule) {
            init(NAME)
            supportsTwoFactorAuthentication = true
            registrationEnabled = true
            passwordRestoreEnabled = true
        }

        override fun initEntityType() {
            // Reading the property makes sure the singleton exists once the entity type is
            // initialised.
            instance
        }
    }

    var registrationEnabled by xdBooleanProp()
    var passwordRestoreEnabled by xdBooleanProp()
    var reCaptchaEnabled by xdBooleanProp()
    var passwordStrengthPolicy by xdIntProp()

    override val type = TYPE

    override fun beforeFlush() {
        super.beforeFlush()
        // Runs only when reCaptchaEnabled changed in this transaction and is now true. For
        // example, enabling it with a key present but no secret throws recaptchaSecretIsMissing,
        // and the exception propagates out of beforeFlush.
        if (hasChanges(XdCoreAuthModule::reCaptchaEnabled) && reCaptchaEnabled) {
            XdInternalSettings.instance.run {
                if (captchaPublicKey == null) {
                    throw CoreAuthException.recaptchaKeyIsMissing()
                } else if (captchaSecretKey == null) {
                    throw CoreAuthException.recaptchaSecretIsMissing()
                }
            }
        }
    }

    // The built-in module can never be deleted
    override fun destructor() {
        throw ConstraintsValidationException(
                if (isRemoved) {
                    UserConstraintValidationException("Deletion is prohibited!")
                } else {
                    UserConstraintValidationException("Deletion is prohibited!", this.entity as TransientEntity)
                }
        )
    }

    override fun getAuthModuleDescriptor(authUrl: AuthUrl) = CoreAuthModuleJSON().also { json ->
        json.name = name
        json.register = registrationEnabled
        json.restorePassword = passwordRestoreEnabled

        // The public key is sent only if registration and reCAPTCHA are both on; otherwise captcha
        // stays null.
        if (registrationEnabled && reCaptchaEnabled) {
            json.captcha = XdInternalSettings.instance.captchaPublicKey
        }
    }

    override fun getAuthenticationHandler() =
            CorePasswordAuthenticationHandler(daoContainer)

    override fun getCredentialsType(): Class<out Credentials> = UsernamePasswordCredentials::class.java

    // True when the whole module is disabled or registration is switched off.
    fun isRegistrationDisabled(): Boolean = disabled || !registrationEnabled

    @Throws(DataAccessException::class)
    override fun deserialize(jsonUserDetails: String?): UserDetails? =
            throw UnsupportedOperationException("Deserialization of core user details is not supported")

    @Throws(DataAccessException::class)
    override fun serialize(userDetails: UserDetails) = null
}
