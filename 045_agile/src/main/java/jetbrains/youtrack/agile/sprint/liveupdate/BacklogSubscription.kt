/*
 * Read-only contract that bundles an issue-id snapshot with one flag per id, a project set, a
 * parent subscription and an optional search result.
 */
package jetbrains.youtrack.agile.sprint.liveupdate

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId

interface BacklogSubscription {
    val snapshotIssues: Map<EntityId, Boolean>
    val projects: Set<Entity>
    val parent: Subscription
    val search: Iterable<Entity>?
}
