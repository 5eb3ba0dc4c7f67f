/*
 * Checks a user's permissions: hasPermission asks the user wrapper directly, while
 * hasPermissionInAtLeasOneProject stops at the first project that grants it and gives false for no
 * projects.
 */
package jetbrains.charisma.persistent.security

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.toXd

/** Whether the user has the permission globally or in some project. */
fun hasPermission(user: Entity, permission: Permission): Boolean = user.toXd<XdUser>().hasPermission(permission)

fun hasPermissionInAtLeasOneProject(user: XdUser, permission: Permission, projects: Iterable<XdProject>): Boolean =
        projects.any { user.hasPermissionInProject(permission, it) }
