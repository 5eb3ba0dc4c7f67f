package jetbrains.jetpass.auth.module.jba.dnq.migration

import jetbrains.jetpass.auth.module.jba.dnq.xd.XdJBAAuthModule
import jetbrains.jetpass.userManagement.persistence.migration.PluggedMigrationImpl
import kotlinx.dnq.query.toList

/** Points the account service modules' password change address at the service's current page for it. */
class ChangeJBAChangePasswordUri : PluggedMigrationImpl() {
    /**
     * Overwrites any address, including one set by hand, with the one derived from the url.
     * Addresses that are already equal are not written.
     */
    override fun apply() {
        // The query is read into a list before the loop writes to the modules.
        XdJBAAuthModule.all().toList().forEach { module ->
            changePasswordUri(module).takeIf { it != module.changePasswordUri }?.let { module.changePasswordUri = it }
        }
    }
}
