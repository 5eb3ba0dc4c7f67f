package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.link.OnDeletePolicy.CLEAR
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.flatMapDistinct
import kotlinx.dnq.query.union
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdParent

/** The members of a project: users and groups, directly. */
class XdProjectTeam(entity: Entity) : XdAuthorityHolder(entity) {
    /**
     * The team is a holder, so it can hold project roles of its own.
     */
    companion object : XdUUIDObjectNaturalEntityType<XdProjectTeam>("JPProjectTeam")

    /**
     * The team belongs to its project through the project's team link.
     */
    var project: XdProject by xdParent(XdProject::team)

    /**
     * Deleting the team or a user only clears the link; neither side is deleted.
     */
    val users: XdMutableQuery<XdBaseUser> by xdLink0_N(XdBaseUser::teams, onDelete = CLEAR, onTargetDelete = CLEAR)
    val groups: XdMutableQuery<XdBaseUserGroup> by xdLink0_N(XdBaseUserGroup::teams, onDelete = CLEAR, onTargetDelete = CLEAR)

    /** The project roles given in this team's project. */
    val ownRoles: XdMutableQuery<XdProjectRole> by xdLink0_N(XdProjectRole::team, onDelete = CLEAR, onTargetDelete = CLEAR)

    /**
     * Derived each time rather than stored: a project named X gives "X Team", and renaming the
     * project renames the team.
     */
    override val name: String
        get() = "${project.name} Team"

    /** Users of the team directly or through a group or its subgroups. */
    val transitiveUsers: XdQuery<XdBaseUser>
        get() = users union XdBaseUserGroup.closeSubGroupsReflective(groups).flatMapDistinct(XdBaseUserGroup::users)

    /** The team's groups and all their subgroups. */
    val transitiveGroups: XdQuery<XdBaseUserGroup>
        get() = XdBaseUserGroup.closeSubGroupsReflective(groups)

    /**
     * The team lists no parent holders of its own.
     */
    override val parentAuthorityHolders: Set<XdAuthorityHolder>
        get() = emptySet()

    /** Called when the users of one of the team's groups changed; nothing is kept per team, so nothing to redo. */
    fun onGroupUsersUpdate(group: XdBaseUserGroup) {}
}
