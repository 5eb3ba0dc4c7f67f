package jetbrains.charisma.rest

import javax.ws.rs.WebApplicationException
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response
import jetbrains.charisma.persistent.xdLoggedInUserOrNull
import jetbrains.exodus.entitystore.Entity
import jetbrains.mps.webr.rpc.rest.provider.exception.ForbiddenException
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.persistent.XdProject
import kotlinx.dnq.toXd

/** Passes when a user, or the guest while guest access is on, is logged in; else answers 401. */
object IsLoggedInSecurityConstraint {
    @JvmStatic
    fun check() {
        val user = xdLoggedInUserOrNull
        // A banned user is treated as not logged in and also gets 401.
        if (user == null || user.banned) {
            throw WebApplicationException(Response.status(Response.Status.UNAUTHORIZED)
                    .entity("You are not logged in.").type(MediaType.TEXT_PLAIN_TYPE).build())
        }
    }
}

/** Refuses the guest. */
object IsNotGuestSecurityConstraint {
    @JvmStatic
    fun check() {
        // This is true for the guest and also when nobody is logged in, because null is not false.
        if (xdLoggedInUserOrNull?.isGuest != false) {
            throw ForbiddenException("This operation is not available to the guest.")
        }
    }
}

/**
 * Checks ADMIN_READ_APP with no project, so the permission must be held outside any single
 * project.
 */
object HasAdminReadSecurityConstraint {
    @JvmStatic
    fun check() {
        HasPermissionSecurityConstraint.check(Permission.ADMIN_READ_APP, null)
    }
}

/** Refuses a user without the permission (in the project, when a project entity is given). */
object HasPermissionSecurityConstraint {
    @JvmStatic
    fun check(permission: Permission, project: Entity?) {
        val user = xdLoggedInUserOrNull
        val granted = when {
            // When nobody is logged in, the permission is never granted.
            user == null -> false
            // When a project is given, the permission is checked in that project only.
            project != null -> user.hasPermissionInProject(permission, project.toXd<XdProject>())
            else -> user.hasPermission(permission)
        }
        if (!granted) {
            throw ForbiddenException(RestUtil.createSecurityErrorMessage(permission))
        }
    }
}
