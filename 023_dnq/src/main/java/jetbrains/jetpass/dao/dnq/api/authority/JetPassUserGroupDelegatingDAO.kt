package jetbrains.jetpass.dao.dnq.api.authority

import jetbrains.jetpass.api.authority.UserGroup
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.JetPassReadOnlyDAO
import jetbrains.jetpass.dao.dnq.api.toSequence
import jetbrains.jetpass.dao.dnq.query.QueryExecutor
import jetbrains.jetpass.sequence.Sequence
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectTeam
import kotlinx.dnq.query.XdQuery

/**
 * Teams shown as groups, for clients of the API from before teams existed; a team's id as a group
 * is its own id with "_team" appended.
 */
class JetPassUserGroupDelegatingDAO(container: JetPassDAOContainer) : JetPassReadOnlyDAO<UserGroup, XdProjectTeam>(container) {

    override val entityType get() = XdProjectTeam
    override val apiType get() = UserGroup::class.java
    /**
     * Team security rules apply, not group ones.
     */
    override val security = JetPassProjectTeamSecurity()
    override val queryExecutor = QueryExecutor(XdProjectTeam, security)

    override fun wrapEntity(xd: XdProjectTeam): UserGroup = JetPassTeamAsGroup(xd, container)

    /**
     * removeSuffix strips only a trailing "_team", so "abc_team" and "abc" both resolve the team
     * "abc".
     */
    override fun resolveOrNull(id: String): XdProjectTeam? = XdProjectTeam.resolve(id.removeSuffix("_team"))
}

/**
 * The teams, each shown as a group.
 */
fun XdQuery<XdProjectTeam>.toGroupSequence(dao: JetPassUserGroupDelegatingDAO): Sequence<UserGroup> = toSequence(dao)
