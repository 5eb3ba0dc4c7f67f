package jetbrains.charisma.persistent

import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.metadata.boolean
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.db.util.XdDatabaseEntity
import jetbrains.youtrack.persistent.XdProject
import kotlinx.dnq.toXd

/** A project as the gap REST API shows it; the user who may read its issues may read it. */
open class Project : XdDatabaseEntity(), Secured {
    var name: String? by string()
    var shortName: String? by string()
    var archived: Boolean by boolean()

    override val xdEntity: XdProject get() = entity.toXd()

    /**
     * False when there is no current user. READ_ISSUE in the project is enough to read the project
     * itself.
     */
    override fun canAccess() = xdLoggedInUserOrNull?.hasPermissionInProject(Permission.READ_ISSUE, xdEntity) == true

    /**
     * Changing the project needs UPDATE_PROJECT in it; false when there is no current user.
     */
    override fun canUpdate() = xdLoggedInUserOrNull?.hasPermissionInProject(Permission.UPDATE_PROJECT, xdEntity) == true
}
