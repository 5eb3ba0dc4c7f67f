/*
 * Shows a stored issue to the gap REST layer: summary is a mapped string property, while
 * idReadable and the access checks read the XdIssue wrapper of the entity. asIssue wraps a raw
 * Entity through XodusDatabase.
 */
package jetbrains.charisma.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.util.XdDatabaseEntity
import jetbrains.youtrack.persistent.XdIssue
import kotlinx.dnq.toXd

/** An issue as the gap REST API shows it. */
open class Issue : XdDatabaseEntity(), Secured {
    var summary: String? by string()

    open val idReadable: String get() = xdEntity.idReadable

    override val xdEntity: XdIssue get() = entity.toXd()

    /**
     * Viewing needs READ access on the issue and editing needs UPDATE access, both checked by the
     * issue's own isAccessible.
     */
    override fun canAccess() = xdEntity.isAccessible(Operation.READ)

    override fun canUpdate() = xdEntity.isAccessible(Operation.UPDATE)
}

/** The stored issue as the REST entity. */
val Entity.asIssue: Issue get() = XodusDatabase.wrap(Issue::class.java, this)
