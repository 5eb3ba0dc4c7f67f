/*
 * Data-class implementation of the contract: the generated equals and hashCode compare all four
 * properties, including parent and the nullable search.
 */
package jetbrains.youtrack.agile.sprint.liveupdate

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId

data class BacklogSubscriptionImpl(
    override val snapshotIssues: Map<EntityId, Boolean>,
    override val projects: Set<Entity>,
    override val parent: Subscription,
    override val search: Iterable<Entity>?
) : BacklogSubscription
