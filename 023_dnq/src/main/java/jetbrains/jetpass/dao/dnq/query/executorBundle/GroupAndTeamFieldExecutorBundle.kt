/*
 * Declares the query fields for filtering groups and teams together. Each field's lambda builds a
 * group query and a team query and combines them with union, so one search returns both kinds.
 * Project-access fields go through the private accessTuple overloads, which turn matching project
 * roles into their distinct group or team holders. The file also defines the matcher `or`
 * combinator that GroupAndTeamNameValuePattern uses to accept either a group name or a project
 * name.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.exodus.query.LinkNotNull
import jetbrains.jetpass.dao.dnq.query.value.QValue
import jetbrains.jetpass.userManagement.persistence.dnq.XdAuthorityHolder
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserGroup
import jetbrains.jetpass.userManagement.persistence.dnq.XdGlobalProject
import jetbrains.jetpass.userManagement.persistence.dnq.XdProject
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectTeam
import jetbrains.jetpass.userManagement.persistence.dnq.XdResource
import jetbrains.jetpass.userManagement.persistence.dnq.XdRole
import jetbrains.gap.filter.query.context.execute.ValueMatcher
import jetbrains.gap.filter.query.context.execute.ValuePattern
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.filterIsInstance
import kotlinx.dnq.query.mapDistinct
import kotlinx.dnq.query.matches
import kotlinx.dnq.query.query
import kotlinx.dnq.query.queryOf
import kotlinx.dnq.query.union
import kotlinx.dnq.util.entityType
import kotlinx.dnq.util.getDBName

class GroupAndTeamFieldExecutorBundle : AuthorityHolderFiledExecutorBundle<XdAuthorityHolder>(XdAuthorityHolder) {

    init {
        primaryFields.addAll(listOf(
            "is",
            "has",
            "name"))

        identityFields.addAll(listOf(
            "id",
            "name"))

        // Team resolution is tried first, so an ID that resolves to a team never falls through to
        // the group lookup.
        query(
            "id",
            QValue.value,
            "A group or a team with given ID"

        ) { id: String ->
            XdProjectTeam.resolve(id)?.let { team -> queryOf(XdProjectTeam, team) }
                ?: queryOf(XdBaseUserGroup, XdBaseUserGroup.resolve(id))
        }

        // A project name stands for that project's team. Groups whose name matches are combined
        // with the teams of projects whose name matches; mapDistinct collapses repeated teams.
        query(
            "name",
            GroupAndTeamNameValuePattern,
            "Group or team with the given name"

        ) { name: String ->
            XdBaseUserGroup.filter { it.name eq name }
                .union(
                    XdProject.filter { it.name eq name }
                        .mapDistinct(XdProject::team)
                )
        }

        // The holders of project roles that reference the role are collected once and reused.
        // filterIsInstance keeps only groups and teams, so holders of other kinds are dropped.
        query(
            "ownRole",
            QValue.role,
            "Groups and teams that have the given role as an own role"

        ) { role: XdRole ->
            val holders = XdProjectRole.filter { it.role eq role }
                .mapDistinct(XdProjectRole::holder)
            holders.filterIsInstance(XdBaseUserGroup)
                .union(
                    holders.filterIsInstance(XdProjectTeam)
                )
        }

        // entities whose link is not empty
        queryHas("ownRole", "Groups or teams with own roles") {
            // LinkNotNull needs the database link name, which is resolved against each entity type
            // separately because groups and teams store roles under their own types.
            XdBaseUserGroup.query(
                LinkNotNull(XdBaseUserGroup::roles.getDBName(XdBaseUserGroup::class.entityType))
            ).union(
                XdProjectTeam.query(
                    LinkNotNull(XdProjectTeam::roles.getDBName(XdProjectTeam::class.entityType))
                )
            )
        }

        // Groups are matched through their direct users link, while teams are matched through
        // transitiveUsers.
        query(
            "user",
            QValue.user,
            "Groups or teams that immediately contain the given user"

        ) { user: XdBaseUser ->
            XdBaseUserGroup.query(XdBaseUserGroup::users contains user)
                .union(XdProjectTeam.query(XdProjectTeam::transitiveUsers contains user))
        }

        // This mirrors the user field: groups need a non-empty users link, teams a non-empty
        // transitiveUsers link.
        queryHas("users", "Groups or teams with users") {
            XdBaseUserGroup.query(
                LinkNotNull(XdBaseUserGroup::users.getDBName(XdBaseUserGroup::class.entityType))
            ).union(
                XdProjectTeam.query(
                    LinkNotNull(XdProjectTeam::transitiveUsers.getDBName(XdProjectTeam::class.entityType))
                )
            )
        }

        // For groups the given group must be among subGroups; for teams it must be among the
        // team's groups link.
        query(
            "group",
            QValue.group,
            "Groups or teams that include the given group"

        ) { subGroup: XdBaseUserGroup ->
            XdBaseUserGroup.query(XdBaseUserGroup::subGroups contains subGroup)
                .union(XdProjectTeam.query(XdProjectTeam::groups contains subGroup))
        }

        queryHas("groups", "Groups or teams that include any groups") {
            XdBaseUserGroup.query(
                LinkNotNull(XdBaseUserGroup::subGroups.getDBName(XdBaseUserGroup::class.entityType))
            ).union(
                XdProjectTeam.query(
                    LinkNotNull(XdProjectTeam::groups.getDBName(XdProjectTeam::class.entityType))
                )
            )
        }

        queryIs("group", "Groups only") { XdBaseUserGroup.all() }

        queryIs("team", "Teams only") { XdProjectTeam.all() }

        // Groups reach their project indirectly, through their resource's project link, while
        // teams are filtered on their own project link.
        query(
            "project",
            QValue.project,
            "Groups or teams from the given project"

        ) { project: XdProject ->
            XdBaseUserGroup.query(
                XdBaseUserGroup::resource matches (XdResource::project eq project)
            ).union(
                XdProjectTeam.filter { it.project eq project }
            )
        }

        // Yields exactly the team of the global project's singleton instance.
        queryIs("global", "Team of the Global project", true) {
            queryOf(XdProjectTeam, XdGlobalProject.instance.team)
        }

        // All five access fields pass ::getProjectRoles, and Kotlin chooses the overload whose
        // parameter count and types fit each accessTuple call. Every tuple therefore resolves to
        // project roles first and to holders afterwards.
        accessTuple(
            "Groups and teams that have the given role in the given project",
            "project" to QValue.project,
            "with" to QValue.role,
            ::getProjectRoles
        )
        accessTuple(
            "Groups and teams that have the given permission in the given project",
            "project" to QValue.project,
            "with" to QValue.permission,
            ::getProjectRoles
        )
        accessTuple(
            "Groups and teams that have some role in the given project",
            "project" to QValue.project,
            ::getProjectRoles
        )
        accessTuple(
            "Groups and teams that have the given role in some projects",
            "with" to QValue.role,
            ::getProjectRoles
        )
        accessTuple(
            "Groups and teams that have the given permission in some projects",
            "with" to QValue.permission,
            ::getProjectRoles
        )
    }

    /**
     * Adapts a two-value project-role query into the base accessTuple. It passes isHidden ahead of
     * the lambdas and supplies a mapper that turns roles into their distinct holders, keeping only
     * groups and teams.
     */
    private fun <V, W> accessTuple(
        description: String,
        field1: Pair<String, ValuePattern<V>>,
        field2: Pair<String, ValuePattern<W>>,
        fn: (V, W) -> XdQuery<XdProjectRole>,
        isHidden: Boolean = false
    ) = accessTuple(
        description,
        field1,
        field2,
        isHidden,
        { mapDistinct(XdProjectRole::holder).let { holders -> holders.filterIsInstance(XdBaseUserGroup).union(holders.filterIsInstance(XdProjectTeam)) } },
        { f1, f2 -> fn(f1, f2) }
    )

    /**
     * The one-field version does the same holder mapping for fields that constrain only the
     * project or only the role or permission.
     */
    private fun <V> accessTuple(
        description: String,
        field1: Pair<String, ValuePattern<V>>,
        fn: (V) -> XdQuery<XdProjectRole>,
        isHidden: Boolean = false
    ) = accessTuple(
        description,
        field1,
        isHidden,
        { mapDistinct(XdProjectRole::holder).let { holders -> holders.filterIsInstance(XdBaseUserGroup).union(holders.filterIsInstance(XdProjectTeam)) } },
        { f1 -> fn(f1) }
    )
}

// Both matchers must refer to the same value; the result matches if either of them does
internal infix fun <T> ValueMatcher<out T>.or(other: ValueMatcher<out T>): ValueMatcher<T> =
    if (this.value == other.value) {
        // The combined matcher keeps this matcher's value, and it matches when either side does.
        // For example, false combined with true gives a match.
        ValueMatcher(this.matches || other.matches, this.value)
    } else {
        // Matchers built from different input values cannot be merged, so the mismatch fails
        // loudly instead of picking one value.
        throw IllegalArgumentException("Combined matchers have different values: [${this.value}] and [${other.value}]")
    }
