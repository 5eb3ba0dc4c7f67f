/*
 * Migration that resets each JetBrains Account module URL beginning with that host, in any letter
 * case, to exactly the base URL.
 */
package jetbrains.jetpass.auth.module.jba.dnq.migration

import jetbrains.jetpass.auth.module.jba.dnq.xd.XdJBAAuthModule
import jetbrains.jetpass.userManagement.persistence.migration.PluggedMigrationImpl

import kotlinx.dnq.query.toList

class FixJetBrainsAccountURL : PluggedMigrationImpl() {
    override fun apply() {
        val modules: List<XdJBAAuthModule> = XdJBAAuthModule.all().toList()
        for (module in modules) {
            // A null URL becomes empty and is skipped. An exact match is left alone, while
            // different case or a trailing path is rewritten.
            if (module.url.orEmpty().startsWith("https://account.jetbrains.com", ignoreCase = true) && module.url != "https://account.jetbrains.com")
                module.url = "https://account.jetbrains.com"
        }
    }
}
