package jetbrains.youtrack.persistent.security

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.persistent.XdUserGroup
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.toXd

/** Something whose access a user's permissions decide, such as an issue. */
interface SecurityCompatible {
    /**
     * The user is passed in, so the check need not use the logged-in user.
     */
    fun isAccessible(operation: Operation, user: XdUser): Boolean
}

/** Answers what a given user may do with an issue. */
class IssueSecurityService {
    /**
     * Both entities are wrapped as Xd entities; the user must be an XdUser entity.
     */
    fun isAccessible(issue: Entity, operation: Operation, user: Entity): Boolean =
            issue.toXd<XdIssue>().isAccessible(operation, user.toXd())

    /**
     * Whether the user may do the operation with what is not a draft. The project, the permitted groups and users
     * may be given already read; they are the target's own.
     */
    @Suppress("UNUSED_PARAMETER")
    fun isAccessibleNonDraft(target: SecurityCompatible, operation: Operation, user: XdUser, project: XdProject,
                             groupsGetter: (() -> XdQuery<XdUserGroup>)?, usersGetter: (() -> XdQuery<XdUser>)?): Boolean =
            target.isAccessible(operation, user)
}

/**
 * One shared instance; it holds no state.
 */
val issueSecurityService = IssueSecurityService()
