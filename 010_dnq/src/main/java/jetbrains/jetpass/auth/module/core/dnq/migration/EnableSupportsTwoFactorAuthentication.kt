/*
 * A migration that turns on supportsTwoFactorAuthentication for every core auth module and for
 * every external password auth module.
 */
package jetbrains.jetpass.auth.module.core.dnq.migration

import jetbrains.jetpass.auth.module.core.dnq.xd.XdCoreAuthModule
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdExternalPasswordAuthModule
import jetbrains.jetpass.userManagement.persistence.migration.PluggedMigrationImpl
import kotlinx.dnq.query.asSequence

open class EnableSupportsTwoFactorAuthentication : PluggedMigrationImpl() {

    override fun apply() {
        // The flag is set on every record, even where it is already true, so running the step
        // twice gives the same result.
        XdCoreAuthModule.all().asSequence().forEach {
            it.supportsTwoFactorAuthentication = true
        }

        XdExternalPasswordAuthModule.all().asSequence().forEach {
            it.supportsTwoFactorAuthentication = true
        }
    }
}
