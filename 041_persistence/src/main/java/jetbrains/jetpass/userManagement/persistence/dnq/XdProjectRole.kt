/*
 * Links a holder, a role and a project. Deleting the role or the project deletes the link, and
 * deleting the holder removes it as its child. Before each flush the link is pointed at the
 * project's current team, so that team's ownRoles lists it.
 */
package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.link.OnDeletePolicy.CASCADE
import kotlinx.dnq.link.OnDeletePolicy.CLEAR
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdParent

/** A role that a holder (user, group, team or service) has in a project. */
class XdProjectRole(entity: Entity) : XdUUIDObject(entity) {
    companion object : XdUUIDObjectNaturalEntityType<XdProjectRole>("JPProjectRole") {
        fun new(holder: XdAuthorityHolder, role: XdRole, project: XdProject): XdProjectRole = new {
            this.holder = holder
            this.role = role
            this.project = project
        }
    }

    var holder: XdAuthorityHolder by xdParent(XdAuthorityHolder::roles)
    var role: XdRole by xdLink1(XdRole, onTargetDelete = CASCADE)
    var project: XdProject by xdLink1(XdProject, onTargetDelete = CASCADE)

    /** The team of the project the role is given in. */
    var team: XdProjectTeam? by xdLink0_1(XdProjectTeam::ownRoles, onDelete = CLEAR, onTargetDelete = CLEAR)

    override val presentation: String
        get() = "${role.name} in ${project.name}"

    override fun beforeFlush() {
        super.beforeFlush()
        // Skipped for a removed role. The comparison avoids a write when the team already matches.
        // If the project gets a different team, the next flush moves the role over to it.
        if (!isRemoved && team != project.team) {
            team = project.team
        }
    }
}
