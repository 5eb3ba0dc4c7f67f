package jetbrains.jetpass.dao.dnq.api.authority

import jetbrains.jetpass.api.authority.ProjectTeam
import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.api.authority.UserGroup
import jetbrains.jetpass.api.security.Project
import jetbrains.jetpass.api.security.access.ProjectRoleSource
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.toSequence
import jetbrains.jetpass.dao.dnq.api.wrapIfCanReadOrNull
import jetbrains.jetpass.dao.dnq.api.security.access.getProjectRoleSources
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectTeam
import kotlinx.dnq.query.size

/**
 * Project team exposed as a user group.
 *
 * Key differences from a plain group:
 * 1. `parent` is always null.
 * 2. `subgroups` is always empty, since a team itself has no children groups.
 * 3. `id` is team UUID with `_team` suffix.
 * 4. `isAllUsers` is always false.
 */
class JetPassTeamAsGroup(
    xd: XdProjectTeam,
    container: JetPassDAOContainer
) : JetPassAuthorityHolder<XdProjectTeam>(xd, container), UserGroup {

    /**
     * A unique technical identifier for entity.
     */
    override fun getId(): String = legacyTransactional { xd.uuid + "_team" }

    /**
     * Returns the team's own users.
     */
    override val ownUsers: Iterable<User> get() = legacyTransactional {
        xd.users.toSequence(container.userDAO)
    }

    /**
     * Returns all the users in the group.
     */
    override val users: Iterable<User> get() = legacyTransactional {
        // Unlike ownUsers, this walks transitiveUsers, so users reached indirectly are included
        // too.
        xd.transitiveUsers.toSequence(container.userDAO)
    }

    override val userCount: Int? get() = legacyTransactional {
        // Counts the same transitiveUsers set as users, so the count matches users rather than
        // ownUsers.
        xd.transitiveUsers.size()
    }


    /**
     * The project, which is the owner of the group.
     */
    override val project: Project? get() = legacyTransactional {
        // Yields null when the project cannot be read, and iconUrl then becomes null as well.
        xd.project.wrapIfCanReadOrNull(container.projectDAO)
    }

    /**
     * Not wrapped in legacyTransactional like the other reads, so the caller's transaction context
     * applies.
     */
    override val projectRoleSources: Map<XdProjectRole, @JvmSuppressWildcards List<ProjectRoleSource>>
        get() = xd.getProjectRoleSources(container)

    /**
     * Group purpose description.
     */
    override val description: String? get() = null

    /**
     * Returns link to the icon - project's avatar
     */
    override val iconUrl: String? get() = project?.iconUrl

    /**
     * Always false: membership comes only from the team's own users.
     */
    override val isAutoJoin: Boolean get() = false

    override val isRequiredTwoFactorAuthentication: Boolean get() = false

    /**
     * Is the group is "All users" group?
     */
    override val isAllUsers: Boolean get() = false

    override val parent: UserGroup? get() = null

    /**
     * A team has no child groups, so the group tree always ends here.
     */
    override val subgroups: Iterable<UserGroup> get() = listOf()

    /**
     * Always empty: a team exposed as a group holds no further teams.
     */
    override val teams: Iterable<ProjectTeam> get() = listOf()

    override fun toString(): String {
        // The label uses the owning project's name, not the team UUID, so it differs from id; it
        // runs in a transaction because it reads the project entity.
        return transaction { "team-as-group:" + xd.project.name }
    }
}
