package jetbrains.youtrack.core.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.toXd

object ProjectImpl {
    /** The project with this short name; null when there is none. */
    @JvmStatic
    fun findProject(shortName: String?): Entity? = shortName?.let { XdProject.findByKey(it) }?.entity

    /** The project with this short name when the user may read its issues; else null. */
    @JvmStatic
    fun findReadableProject(shortName: String?, user: Entity): Entity? {
        // A null name and an unknown project both give null.
        val project = shortName?.let { XdProject.findByKey(it) } ?: return null
        // Without READ_ISSUE the result is null, the same as for a missing project.
        return project.takeIf { user.toXd<XdUser>().hasPermissionInProject(Permission.READ_ISSUE, it) }?.entity
    }
}
