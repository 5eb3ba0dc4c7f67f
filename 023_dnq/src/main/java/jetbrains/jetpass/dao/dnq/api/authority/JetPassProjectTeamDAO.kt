/*
 * Serves project teams to the API. Ids are resolved against the team entities, and an id ending in
 * "_team" is accepted as well. Name lookups go through the team's project. Every attempt to create
 * a team is refused, whether through the permission check or through `createEntity`. Read and
 * update rights come from the project the team belongs to, through `JetPassProjectTeamSecurity`.
 */
package jetbrains.jetpass.dao.dnq.api.authority

import jetbrains.exodus.query.NodeBase
import jetbrains.jetpass.api.authority.ProjectTeam
import jetbrains.jetpass.dao.api.DataAccessException
import jetbrains.jetpass.dao.api.permissionCache.PermissionCache
import jetbrains.jetpass.dao.api.permissionCache.PermissionQuery
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.query.QueryExecutor
import jetbrains.jetpass.spring.bean
import jetbrains.jetpass.userManagement.persistence.dnq.XdProject
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectTeam
import kotlinx.dnq.query.matches
import kotlinx.dnq.query.eq

/**
 * The teams of projects. Each project has exactly one, made with the project, so teams are
 * neither made nor deleted here.
 */
class JetPassProjectTeamDAO(container: JetPassDAOContainer) : JetPassAuthorityHolderMutableDAO<ProjectTeam, XdProjectTeam>(container) {

    /**
     * Supplies each team's permission query in `getPermissionQuery`.
     */
    private val permissionCache: PermissionCache by bean()

    override val entityType get() = XdProjectTeam
    override val apiType get() = ProjectTeam::class.java
    override val security = JetPassProjectTeamSecurity()
    override val queryExecutor = QueryExecutor(XdProjectTeam, security)

    override fun wrapEntity(xd: XdProjectTeam): ProjectTeam = JetPassProjectTeam(xd, container)

    /**
     * Accepts both forms of an id: "abc_team" resolves as "abc", and a plain "abc" passes
     * unchanged. This is the form the group view of teams hands out.
     */
    override fun resolveOrNull(id: String): XdProjectTeam? = XdProjectTeam.resolve(id.removeSuffix("_team"))

    /**
     * Creation is always refused. This matches `createEntity`, which throws.
     */
    override fun canCreate(item: ProjectTeam?): Boolean = false

    override fun createEntity(item: ProjectTeam): XdProjectTeam =
        throw DataAccessException("A team is made together with its project")

    /**
     * Matches teams whose project has exactly this name. A team has no name of its own to filter
     * on.
     */
    override fun nameFilter(name: String): NodeBase = XdProjectTeam::project.matches(XdProject::name eq name)

    override fun getPermissionQuery(authorityHolderId: String): PermissionQuery = permissionCache.team(authorityHolderId)
}
