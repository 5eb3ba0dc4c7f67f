/*
 * A migration whose apply does no work; the file also keeps two private reCAPTCHA key string
 * properties declared on XdCoreAuthModule.
 */
package jetbrains.jetpass.auth.module.core.dnq.migration

import jetbrains.jetpass.auth.module.core.dnq.xd.XdCoreAuthModule
import jetbrains.jetpass.userManagement.persistence.migration.PluggedMigrationImpl
import kotlinx.dnq.xdStringProp

open class MoveReCaptchaSetting: PluggedMigrationImpl() {

    // Nothing to do.
    override fun apply() = Unit
}

private val XdCoreAuthModule.captchaPublicKey by xdStringProp()
private val XdCoreAuthModule.captchaSecretKey by xdStringProp()
