/*
 * Registers, when Spring constructs this component, the query fields that filter queries can use
 * to select user groups. The fields cover identity and name lookups, own roles, direct users,
 * parent and subgroup links, project teams and projects, boolean "is" flags, and role or
 * permission access in projects. Each registration pairs a field name and value pattern with a
 * description and a lambda that turns the parsed value into an XdQuery of groups. All registration
 * runs in init, so the bundle is complete before first use.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.gap.filter.query.context.execute.ValuePattern
import jetbrains.jetpass.dao.dnq.query.value.QValue
import jetbrains.jetpass.userManagement.persistence.dnq.XdAllUsersGroup
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserGroup
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdResource
import jetbrains.jetpass.userManagement.persistence.dnq.XdUserGroup
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.emptyQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.filterIsInstance
import kotlinx.dnq.query.mapDistinct
import kotlinx.dnq.query.matches
import kotlinx.dnq.query.query
import org.springframework.stereotype.Component

@Component
internal class GroupFieldExecutorBundle : AuthorityHolderFiledExecutorBundle<XdBaseUserGroup>(XdBaseUserGroup) {
    init {
        primaryFields += listOf("is", "name")
        identityFields += listOf("id", "name")

        sort(XdBaseUserGroup::name)

        queryUUID(XdBaseUserGroup, "Group")
        queryPropertyEquals(XdBaseUserGroup::name, QValue.groupName, "Group with the given name")

        // Finds the project-role assignments for the role and takes their distinct holders.
        // Holders need not be groups, so filterIsInstance keeps only the group holders.
        query("ownRole", QValue.role, "Groups that have the given role as an own role") { role ->
            XdProjectRole.all().query(XdProjectRole::role eq role)
                    .mapDistinct(XdProjectRole::holder)
                    .filterIsInstance(XdBaseUserGroup)
        }
        queryHasAny(XdBaseUserGroup::roles, "Groups with own roles", "ownRole")

        query("user", QValue.user, "Groups that immediately contain the given user") {
            XdBaseUserGroup.all().query(XdBaseUserGroup::users contains it)
        }
        queryHasAny(XdBaseUserGroup::users, "Groups with users", "user")

        // Only XdUserGroup has parentGroup, so results are the given group's direct children and
        // never other group types.
        query("parent", QValue.group, "Subgroups of the given group") {
            XdUserGroup.all().query(XdUserGroup::parentGroup eq it)
        }

        // Matches only groups that list the given group directly in subGroups; grandparents are
        // not found.
        query("subgroup", QValue.group, "Group that contains the given group as subgroup") {
            XdBaseUserGroup.all().query(XdBaseUserGroup::subGroups contains it)
        }

        // Returns the team's transitiveGroups unchanged rather than filtering all groups.
        query("team", QValue.team, "Groups included to the given project team") {
            it.team.transitiveGroups
        }

        queryHasAny(XdBaseUserGroup::subGroups, "Groups with subgroups", "subgroup")

        // Matches exactly the groups stored as XdAllUsersGroup.
        queryIs("allUsers", "All user group") {
            XdAllUsersGroup.all()
        }

        queryIs("autoJoin", "Groups with enabled auto join") {
            XdUserGroup.all().query(XdUserGroup::autoJoin eq true)
        }

        queryIs("required2FA",
                "Groups with required two-factor authentication") {
            XdBaseUserGroup.query(XdBaseUserGroup::requiredTwoFactorAuthentication eq true)
        }
        // The lambda returns an empty query, so "is: team" matches no group at all.
        queryIs("team", "Groups that are teams", true) {
            XdBaseUserGroup.emptyQuery()
        }
        queryHasLink(XdBaseUserGroup::icon, "Groups with an icon")

        query("project", QValue.project, "Groups from the given project") {
            // Keeps groups whose resource belongs to the given project.
            XdBaseUserGroup.query(XdBaseUserGroup::resource matches (XdResource::project eq it))
        }

        // Registers five access tuples: project with role, project with permission, project alone,
        // role alone and permission alone. Each one builds its project-role query through
        // getProjectRoles.
        accessTuple("Groups that have the given role in the given project",
                "project" to QValue.project, "with" to QValue.role, this::getProjectRoles)
        accessTuple("Groups that have the given permission in the given project",
                "project" to QValue.project, "with" to QValue.permission, this::getProjectRoles)
        accessTuple("Groups that have some role in the given project",
                "project" to QValue.project, this::getProjectRoles)
        accessTuple("Groups that have the given role in some projects",
                "with" to QValue.role, this::getProjectRoles)
        accessTuple("Groups that have the given permission in some projects",
                "with" to QValue.permission, this::getProjectRoles)
    }

    // Resolves the matching project roles to the groups that hold them.
    private fun <V, W> accessTuple(description: String, field1: Pair<String, ValuePattern<V>>, field2: Pair<String, ValuePattern<W>>,
                                   fn: (V, W) -> XdQuery<XdProjectRole>, hidden: Boolean = false) {
        // Wraps the two-value fn and passes toRelatedGroups as the step that turns the role query
        // into a group query.
        accessTuple(description, field1, field2, hidden, { toRelatedGroups() }, { f1, f2 -> fn(f1, f2) })
    }

    /**
     * Single-value form of the overload above, used when only the project or only the role or
     * permission is given.
     */
    private fun <V> accessTuple(description: String, field1: Pair<String, ValuePattern<V>>,
                                fn: (V) -> XdQuery<XdProjectRole>, hidden: Boolean = false) {
        accessTuple(description, field1, hidden, { toRelatedGroups() }, { f1 -> fn(f1) })
    }
}
