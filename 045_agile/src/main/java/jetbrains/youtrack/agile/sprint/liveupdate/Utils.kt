/*
 * Helpers for live updates that check whether a user may read issues and wrap stored entities by
 * their type. canReadIssue asks issueSecurityService for READ access on behalf of the receiver
 * user and logs each denial at debug level. canReadOrder applies that check only to issue orders.
 * EntityId.wrap turns an id into a typed wrapper. XdIssue.isAccessible first enforces draft
 * ownership, then delegates to project security, and falls back to the reporter when the issue has
 * no project.
 */
package jetbrains.youtrack.agile.sprint.liveupdate

import jetbrains.charisma.persistent.Issue
import jetbrains.charisma.persistent.asIssue
import jetbrains.exodus.database.TransientEntityStore
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId
import jetbrains.xodus.lang.get
import jetbrains.youtrack.agile.settings.SwimlaneEntityAttributeValue
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.event.liveupdate.liveUpdateLog
import jetbrains.youtrack.event.liveupdate.toTransientEntity
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.persistent.XdUserGroup
import jetbrains.youtrack.persistent.draftOwner
import jetbrains.youtrack.persistent.security.issueSecurityService
import jetbrains.youtrack.persistent.security.SecurityCompatible

import kotlinx.dnq.query.XdQuery

internal fun Entity.canReadIssue(issue: Entity): Boolean {
    val result = issueSecurityService.isAccessible(issue, Operation.READ, this)
    if (!result) {
        liveUpdateLog.debug { "User ${get("login")} has no permission to read issue ${issue.id}" }
    }
    return result
}

internal fun Entity.canReadOrder(order: DatabaseEntity): Boolean {
    if (order is Issue) {
        return canReadIssue(order.entity)
    }
    // Any order that is not an Issue is readable without a check.
    return true
}


internal fun EntityId.wrap(store: TransientEntityStore): DatabaseEntity? {
    val entity = toTransientEntity(store)
    // Only the "Issue" and "AttributeValue" entity types map to wrappers; every other type yields
    // null.
    return when (entity.type) {
        "Issue" -> entity.asIssue
        "AttributeValue" -> XodusDatabase.wrap(SwimlaneEntityAttributeValue::class.java, entity as jetbrains.exodus.entitystore.Entity)
        else -> null
    }
}

fun XdIssue.isAccessible(
        operation: Operation,
        user: XdUser?,
        groupsGetter: (() -> XdQuery<XdUserGroup>)? = null,
        usersGetter: (() -> XdQuery<XdUser>)? = null,
        projectGetter: (() -> XdProject)? = null
): Boolean {
    // An anonymous user, passed as null, is always denied.
    if (user == null) return false
    // A draft issue is visible only to its draft owner, whatever the operation.
    if (draftOwner != null && draftOwner != user) return false
    // A caller can supply projectGetter to provide the project instead of reading the issue's own
    // project.
    val xdProject = if (projectGetter == null) project else projectGetter()
    return xdProject?.run {
        issueSecurityService.isAccessibleNonDraft(this@isAccessible as SecurityCompatible, operation, user, xdProject, groupsGetter, usersGetter)
    } ?: run {
        user == reporter
    }
}
