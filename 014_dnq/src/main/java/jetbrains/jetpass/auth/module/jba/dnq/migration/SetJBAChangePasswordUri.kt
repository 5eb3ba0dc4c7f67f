package jetbrains.jetpass.auth.module.jba.dnq.migration

import jetbrains.jetpass.auth.module.jba.dnq.xd.XdJBAAuthModule
import jetbrains.jetpass.userManagement.persistence.migration.PluggedMigrationImpl
import kotlinx.dnq.query.toList

/** Gives the account service modules that have none the address where their users change passwords. */
class SetJBAChangePasswordUri : PluggedMigrationImpl() {
    override fun apply() {
        XdJBAAuthModule.all().toList().filter { it.changePasswordUri == null }.forEach { it.changePasswordUri = changePasswordUri(it) }
    }
}

/** The account service's page for changing the password. */
internal fun changePasswordUri(module: XdJBAAuthModule) = module.url.orEmpty().trimEnd('/') + "/profile-details/password"
