/*
 * Calls beforeFlush on each XdAgile synchronously before constraints are checked, both when a
 * board is first added and when an existing one is updated.
 */
package jetbrains.youtrack.agile.persistence.listener

import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.persistent.listeners.GlobalXdListener
import org.springframework.stereotype.Component

@Component
class AgileBeforeFlushListener : GlobalXdListener<XdAgile>() {
    override fun addedSyncBeforeConstraints(added: XdAgile) {
        added.beforeFlush()
    }

    /**
     * Only the current state gets the hook; the old snapshot is left unchanged.
     */
    override fun updatedSyncBeforeConstraints(old: XdAgile, current: XdAgile) {
        current.beforeFlush()
    }
}
