/*
 * Exposes the core auth module's registration, password restore, captcha and password-strength
 * settings through the CoreAuthModule API, reading each from the wrapped entity inside its own
 * transaction.
 */
package jetbrains.jetpass.auth.module.core.dnq.dao

import jetbrains.jetpass.auth.module.core.dnq.xd.XdCoreAuthModule
import jetbrains.jetpass.auth.module.core.rest.client.api.CoreAuthModule
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.authority.module.JetPassBaseAuthModule
import jetbrains.jetpass.dnq.legacyTransactional

internal class JetPassCoreAuthModule(
    xdModule: XdCoreAuthModule,
    container: JetPassDAOContainer
) : JetPassBaseAuthModule<XdCoreAuthModule>(xdModule, container), CoreAuthModule {

    /**
     * Nothing is cached, so every read returns the stored value at that moment.
     */
    override val isRegistrationEnabled: Boolean get() = legacyTransactional { xd.registrationEnabled }

    override val isPasswordRestoreEnabled: Boolean get() = legacyTransactional { xd.passwordRestoreEnabled }

    override val isCaptchaEnabled: Boolean get() = legacyTransactional { xd.reCaptchaEnabled }

    override val passwordStrengthPolicy: Int get() = legacyTransactional { xd.passwordStrengthPolicy }
}
