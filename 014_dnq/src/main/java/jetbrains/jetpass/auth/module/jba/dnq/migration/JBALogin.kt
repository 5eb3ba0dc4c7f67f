/*
 * Login migration for JetBrains Account details that hands each record's stored login, possibly
 * null, to PluggedLoginMigration.
 */
package jetbrains.jetpass.auth.module.jba.dnq.migration

import jetbrains.jetpass.auth.module.jba.dnq.xd.XdJBAUserDetails
import jetbrains.jetpass.userManagement.persistence.migration.PluggedLoginMigration

class JBALogin : PluggedLoginMigration<XdJBAUserDetails>(XdJBAUserDetails) {
  override fun getLogin(details: XdJBAUserDetails): String? {
    return details.login
  }
}
