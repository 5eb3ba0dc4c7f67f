/*
 * Clears links from issues back to a sprint being removed, reading the sprint's persistent links
 * through the session change tracker's snapshot.
 */
package jetbrains.youtrack.agile.persistence

import com.jetbrains.teamsys.dnq.database.TransientSessionImpl
import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.iterate.EntityFromLinksIterable

// Removes the "_sprints" link to the removed sprint from every issue it links via "_issues".
internal class RemovedSyncBeforeConstraints(private val transientSession: TransientSessionImpl, private val removed: Entity) : () -> Boolean {
    override fun invoke(): Boolean {
        val snapshot = transientSession.transientChangesTracker.snapshot
        val store = snapshot.store
        // Passing false does not create the link name; a negative id means no "_issues" link is
        // known to the store, so there is nothing to unlink.
        val linkIdIssues = store.getLinkId(snapshot, "_issues", false)
        if (linkIdIssues >= 0) {
            val persistentEntity = (removed as TransientEntity).persistentEntity
            // Walks the entities that the persistent sprint links through "_issues" in the
            // snapshot.
            for (issue in EntityFromLinksIterable(snapshot, persistentEntity.id, linkIdIssues)) {
                issue.deleteLink("_sprints", persistentEntity)
            }
        }
        // The result is constant and the listener ignores it.
        return true
    }
}
