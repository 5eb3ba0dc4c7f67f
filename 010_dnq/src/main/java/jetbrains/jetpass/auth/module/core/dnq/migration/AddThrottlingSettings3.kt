/*
 * A migration step that works in the transient DNQ session current on the calling thread, so its
 * removals belong to the transaction that session is part of.
 */
package jetbrains.jetpass.auth.module.core.dnq.migration

import com.jetbrains.teamsys.dnq.database.EntityOperations
import jetbrains.jetpass.userManagement.persistence.dnq.XdThrottlingSettings
import jetbrains.jetpass.userManagement.persistence.migration.PluggedMigrationImpl
import jetbrains.teamsys.dnq.runtime.util.DnqUtils

/**
 * Removes every stored throttling settings entity and then requests the settings singleton.
 */
open class AddThrottlingSettings3 : PluggedMigrationImpl() {

    override fun apply() {
        val txn = DnqUtils.getCurrentTransientSession()
        // The entities are copied into a list before any are removed, so the deletes do not run
        // while the getAll result is still being iterated.
        txn.getAll("ThrottlingSettings").toList().forEach {
            EntityOperations.remove(it)
        }
        XdThrottlingSettings.instance
    }
}
