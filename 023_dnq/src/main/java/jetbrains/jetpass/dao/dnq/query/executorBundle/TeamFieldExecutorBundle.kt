/*
 * Registers the filter fields, sorts and queries that can be run against project teams, each one
 * turning a typed field value into a DNQ query over XdProjectTeam. All registration happens in the
 * init block of this Spring component, through helper methods of the authority-holder base bundle.
 * Most queries reach teams through their owning project or through role, user and group links.
 * Role and permission access queries are first built over XdProjectRole and then mapped to
 * distinct teams. Several group-only field names are also registered and resolve to an empty team
 * query.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.gap.filter.query.context.execute.Sort
import jetbrains.gap.filter.query.context.execute.ValuePattern
import jetbrains.jetpass.dao.dnq.query.value.QValue
import jetbrains.jetpass.userManagement.persistence.dnq.XdProject
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectTeam
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.emptyQuery
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.mapDistinct
import kotlinx.dnq.query.queryOf
import kotlinx.dnq.query.sortedBy
import org.springframework.stereotype.Component

@Component
class TeamFieldExecutorBundle : AuthorityHolderFiledExecutorBundle<XdProjectTeam>(XdProjectTeam) {

    init {
        primaryFields.addAll(listOf("is", "name"))
        identityFields.addAll(listOf("id", "name"))

        sortByProjectName()

        queryUUID(XdProjectTeam, "Project team")

        // Projects are matched by name and mapped to their team with mapDistinct, so a team
        // appears once even if the mapping yields it more than once.
        query("name", QValue.projectName, "Team of project with the given name") { name ->
            XdProject.filter { it.name eq name }.mapDistinct(XdProject::team)
        }

        query("ownRole", QValue.role, "Teams that have the given role as an own role") { role ->
            XdProjectTeam.filter { it.ownRoles contains role }
        }
        // uiFieldName ties this has-any query to the ownRole field name instead of the property
        // name ownRoles.
        queryHasAny(XdProjectTeam::ownRoles, "Teams with own roles", uiFieldName = "ownRole")

        query("user", QValue.user, "Teams that contain the given user") { user ->
            XdProjectTeam.filter { it.users contains user }
        }
        queryHasAny(XdProjectTeam::users, "Teams with users", uiFieldName = "user")

        query("group", QValue.group, "Teams containing the given group") { group ->
            XdProjectTeam.filter { it.groups contains group }
        }
        // the field name is taken from the property here
        queryHasAny(XdProjectTeam::groups, "Teams with included groups")

        // Returns a one-element query that holds the given project's team, with no scan over all
        // teams.
        query("project", QValue.project, "Team of the given project") { project ->
            XdProjectTeam.queryOf(project.team)
        }
        // Matches only the team of the Global project.
        queryIs("global", "Team of the Global project", true) {
            XdProjectTeam.queryOf(XdProject.global.team)
        }

        tuple("accessible", "Teams that are accessible with the given permission", "with" to QValue.permission, false) { permissions ->
            XdProjectTeam.all()
        }

        // Each of these tuples passes its values to getProjectRoles, and the overloads below turn
        // the resulting roles into teams. Tuples with two fields use the two-value overload, and
        // tuples with one field use the one-value overload.
        accessTuple("Teams that have the given role in the given project", "project" to QValue.project, "with" to QValue.role, this::getProjectRoles)
        accessTuple("Teams that have the given permission in the given project", "project" to QValue.project, "with" to QValue.permission, this::getProjectRoles)
        accessTuple("Teams that have some role in the given project", "project" to QValue.project, this::getProjectRoles)
        accessTuple("Teams that have the given role in some projects", "with" to QValue.role, this::getProjectRoles)
        accessTuple("Teams that have the given permission in some projects", "with" to QValue.permission, this::getProjectRoles)

        query("team", QValue.team, "", true) { project ->
            XdProjectTeam.queryOf(project.team)
        }

        queryIs("team", "All teams", true) { XdProjectTeam.all() }
        query("parent", QValue.group, "", true) { XdProjectTeam.emptyQuery() }
        // subgroup repeats the group query, so it matches teams that include the given group.
        query("subgroup", QValue.group, "Teams containing the given group", true) { group ->
            XdProjectTeam.filter { it.groups contains group }
        }
        // Repeats the groups has-any query under the subgroup field name, with hidden set.
        queryHasAny(XdProjectTeam::groups, "Teams with included groups", hidden = true, uiFieldName = "subgroup")
        // Group-only fields such as parent, allUsers, autoJoin, required2FA and icon return an
        // empty query, so filtering teams by them matches nothing.
        queryIs("allUsers", "All user group", true) { XdProjectTeam.emptyQuery() }
        queryIs("autoJoin", "All groups with enabled auto join", true) { XdProjectTeam.emptyQuery() }
        queryIs("required2FA", "All groups with required two-factor authentication", true) { XdProjectTeam.emptyQuery() }
        queryHas("icon", "All teams with an icon", true) { XdProjectTeam.emptyQuery() }
    }

    private fun sortByProjectName() {
        // Sorting by "name" orders teams by the name of their owning project.
        addSort("name", SortTeamByProjectName())
    }

    // Adapts a project-role query over two field values to the base access tuple
    private fun <V, W> accessTuple(
        description: String,
        field1: Pair<String, ValuePattern<V>>,
        field2: Pair<String, ValuePattern<W>>,
        fn: (V, W) -> XdQuery<XdProjectRole>,
        hidden: Boolean = false
    ) {
        // Maps each matching project role to its team and drops duplicates, so a team that holds
        // several matching roles appears once.
        accessTuple(description, field1, field2, hidden,
            { mapDistinct(XdProjectRole::team) },
            { value1: V, value2: W -> fn(value1, value2) })
    }

    // Adapts a project-role query over one field value to the base access tuple
    private fun <V> accessTuple(
        description: String,
        field1: Pair<String, ValuePattern<V>>,
        fn: (V) -> XdQuery<XdProjectRole>,
        hidden: Boolean = false
    ) {
        // Uses the same role-to-team mapping as above, for tuples keyed by a single field value.
        accessTuple(description, field1, hidden,
            { mapDistinct(XdProjectRole::team) },
            { value: V -> fn(value) })
    }
}
