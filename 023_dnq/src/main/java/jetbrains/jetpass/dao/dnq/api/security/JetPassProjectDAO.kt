/*
 * Maps stored projects to the Project API for the named mutable DAO base: a new project takes the
 * item's name as both name and key, later updates only rename it, and name lookups go through
 * nameFilter. ProjectSecurity checks permissions against the project itself. The same security
 * object is handed to the query executor, so direct checks and filtered queries follow one rule.
 */
package jetbrains.jetpass.dao.dnq.api.security

import jetbrains.exodus.query.NodeBase
import jetbrains.jetpass.api.security.Project
import jetbrains.jetpass.dao.api.EmptyFieldException
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.JetPassNamedMutableDAO
import jetbrains.jetpass.dao.dnq.query.QueryExecutor
import jetbrains.jetpass.service.api.builtin.BuiltinPermission
import jetbrains.jetpass.userManagement.persistence.dnq.XdProject
import jetbrains.jetpass.userManagement.persistence.dnq.XdRoots
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.asQuery

/**
 * Projects. A project is seen by those who may read it in that project (or read basic project
 * data), and changed by those who may update it; deleting one gives its roles nowhere to go, so
 * the global project stays.
 */
open class JetPassProjectDAO(container: JetPassDAOContainer) : JetPassNamedMutableDAO<Project, XdProject>(container) {

    override val entityType get() = XdProject
    override val apiType get() = Project::class.java
    override val security = ProjectSecurity()
    /**
     * Must stay below security: properties initialise in declaration order, so placed above it the
     * executor would receive null.
     */
    override val queryExecutor = QueryExecutor(XdProject, security)

    override val keyFields: Map<String, (Project) -> Any?>
        get() = mapOf("name" to { project: Project -> project.name })

    override fun wrapEntity(xd: XdProject): Project = JetPassProject(xd, container)

    override fun resolveOrNull(id: String): XdProject? = XdProject.resolve(id)

    override fun canCreate(item: Project?): Boolean = hasPermission(BuiltinPermission.createProjectPermissionKey)

    override fun createEntity(item: Project): XdProject {
        // A null name throws before anything is stored. The key is copied from the name only here
        // and renaming later leaves it, so a project made as "Alpha" and renamed "Beta" keeps the
        // key "Alpha".
        val name = item.name ?: throw EmptyFieldException(Project::class.java.simpleName, "name")
        return XdProject.new { this.name = name; this.key = name }
    }

    override fun updateEntity(xd: XdProject, item: Project) {
        item.name?.let { if (xd.name != it) xd.name = it }
    }

    override fun nameFilter(name: String): NodeBase = XdProject::name eq name

    class ProjectSecurity : Security<XdProject> {
        /**
         * With full false, the basic-data permission is enough; with full true only the read
         * permission counts.
         */
        override fun canRead(xd: XdProject?, full: Boolean): Boolean =
            hasPermission(BuiltinPermission.readProjectPermissionKey, xd) ||
                !full && hasPermission(BuiltinPermission.readBasicProjectPermissionKey, xd)

        override fun canUpdate(xd: XdProject?): Boolean = hasPermission(BuiltinPermission.updateProjectPermissionKey, xd)

        /**
         * The global project is refused even to holders of the delete permission.
         */
        override fun canDelete(xd: XdProject?): Boolean =
            xd != XdRoots.globalProject && hasPermission(BuiltinPermission.deleteProjectPermissionKey, xd)

        /**
         * Each project of the query is loaded and checked with canRead at basic level, and the
         * ones that pass are turned back into a query; the lambda's argument is unused.
         */
        override fun filter(unsecured: XdQuery<XdProject>): XdQuery<XdProject> =
            checkPermission(unsecured) { _ -> unsecured.asSequence().filter { canRead(it) }.toList().asQuery(XdProject) }
    }
}
