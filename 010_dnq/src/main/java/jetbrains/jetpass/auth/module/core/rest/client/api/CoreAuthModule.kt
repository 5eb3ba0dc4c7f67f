package jetbrains.jetpass.auth.module.core.rest.client.api

import jetbrains.jetpass.api.authority.module.AuthModule

/**
 * The hub's built-in password module; a null flag was not given (in an update it stays as it is).
 */
interface CoreAuthModule : AuthModule {
    /**
     * These are Boolean? rather than Boolean so that a missing flag can be told apart from false.
     */
    val isRegistrationEnabled: Boolean?
    val isPasswordRestoreEnabled: Boolean?
    val isCaptchaEnabled: Boolean?
    val passwordStrengthPolicy: Int?
}
