/*
 * Provides admin operations on projects under /admin/project: listing the projects the caller may
 * read, fetching one, creating one and deleting one. A project can be created either from query
 * parameters or from a posted bean. Every handler first requires a logged-in user and then checks
 * a permission. Both create paths validate their own input and then call createProject.
 * createProject builds the project from the default project template, flushes, waits for
 * permission cache recalculation and answers with a created response pointing at the project URL.
 */
package jetbrains.youtrack.rest.project

import javax.ws.rs.Consumes
import javax.ws.rs.DELETE
import javax.ws.rs.GET
import javax.ws.rs.PUT
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.QueryParam
import javax.ws.rs.core.Response

import jetbrains.charisma.persistent.defaultProjectTemplate
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security
import jetbrains.charisma.persistent.xdLoggedInUser
import jetbrains.charisma.rest.IsLoggedInSecurityConstraint
import jetbrains.charisma.rest.RestUtil
import jetbrains.mps.webr.rpc.rest.filter.runtime.Transactional
import jetbrains.mps.webr.rpc.rest.runtime.Resource
import jetbrains.youtrack.core.legacy.flush
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.rest.assertExist
import jetbrains.youtrack.rest.created
import jetbrains.youtrack.rest.ensure
import jetbrains.youtrack.rest.isRequired
import jetbrains.youtrack.rest.project.beans.ProjectBean
import jetbrains.youtrack.rest.project.beans.ProjectRef
import jetbrains.youtrack.rest.user.assertHasPermission

import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.asQuery

import org.springframework.stereotype.Component

@Component
@Path("/admin/project")
@Produces("application/xml;charset=UTF-8", "application/json;charset=UTF-8")
@Transactional
class AdminProjectResource: Resource {
    @GET
    fun getAll(): List<ProjectRef> {
        IsLoggedInSecurityConstraint.check()
        assertHasPermission(Permission.READ_PROJECT)
        // The caller's ADMIN_READ_APP permission is passed as the third argument of getProjects.
        // Each resulting project is reduced to a ProjectRef holding only its short name.
        return security.getProjects(loggedInUser, Permission.READ_PROJECT, xdLoggedInUser.hasPermission(Permission.ADMIN_READ_APP)).asQuery(XdProject).asIterable().map { ProjectRef(it.shortName) }
    }

    @GET
    @Path("/{project}")
    fun getProject(@PathParam("project") project: String): ProjectBean {
        IsLoggedInSecurityConstraint.check()
        assertHasPermission(Permission.READ_PROJECT)
        // Unlike deleteProject, this handler checks READ_PROJECT without passing the project. The
        // path string is resolved through the getProjectById extension.
        return ProjectBean(project.getProjectById())
    }

    @PUT
    @Path("/{projectId}")
    fun putProjectId(@PathParam("projectId") projectId: String,
                     @QueryParam("projectName") projectName: String,
                      @QueryParam("startingNumber") startingNumber: Int?,
                      @QueryParam("projectLeadLogin") projectLeadLogin: String,
                      @QueryParam("description") description: String?): Response {
        IsLoggedInSecurityConstraint.check()
        assertHasPermission(Permission.CREATE_PROJECT)
        // Any dash in the id is rejected, e.g. "AB-1" fails while "AB1" passes.
        ensure(projectId.indexOf("-") < 0, "Dash is not allowed in [projectId].")
        "projectName".isRequired(projectName)
        "projectLeadLogin".isRequired(projectLeadLogin)
        // A null startingNumber is passed on as null, so createProject leaves the builder's
        // starting number unset. Zero or negative values are rejected.
        ensure(startingNumber == null || startingNumber > 0, "Next issue number should be a positive integer.")

        return createProject(projectId, projectName, projectLeadLogin, description, startingNumber)
    }

    @PUT
    @Consumes("application/xml;charset=UTF-8", "application/json;charset=UTF-8")
    fun put(project: ProjectBean): Response {
        IsLoggedInSecurityConstraint.check()
        assertHasPermission(Permission.CREATE_PROJECT)
        val projectName = project.name
        "name".isRequired(projectName)

        val projectId = project.id
        "id".isRequired(projectId)
        ensure(projectId.indexOf("-") < 0, "Dash is not allowed in [id].")

        val leadLogin = project.lead
        "lead".isRequired(leadLogin)

        // Unlike the query-parameter path, a bean without startingNumber gets 1, which
        // createProject hands to the builder as 0L.
        var startingNumber = 1
        val startingNumberObj = project.startingNumber
        if (startingNumberObj != null) {
            startingNumber = startingNumberObj.toInt()
            ensure(startingNumber > 0, "Next issue number should be a positive integer.")
        }

        return createProject(projectId, projectName, leadLogin, project.description, startingNumber)
    }

    @DELETE
    @Path("/{project}")
    fun deleteProject(@PathParam("project") project: String): Response {
        IsLoggedInSecurityConstraint.check()
        val p = project.getProjectById()
        // The project is resolved first because DELETE_PROJECT is checked against that specific
        // project rather than globally.
        assertHasPermission(Permission.DELETE_PROJECT, p)
        p.deleteProject()
        // The OK response is sent only after the permission cache wait returns.
        RestUtil.waitForPermissionCacheRecalculation()
        return Response.ok().build()
    }

    private fun createProject(projectId: String, projectName: String, projectLeadLogin: String, description: String?, startingNumber: Int?): Response {
        // An existing short name fails the request before the lead user is even looked up.
        projectId.checkProjectDoesntExist()
        val projectLead = XdUser.findUser(projectLeadLogin)
        // The projectLead!! below relies on this call having rejected a user that was not found.
        assertExist("User", projectLead, projectLeadLogin, true)
        val builder = defaultProjectTemplate.projectBuilder
                .withName(projectName)
                .withShortName(projectId)
                .withCreatedBy(loggedInUser)
                .withLeader(projectLead!!.entity)
                .withDescription(description)
        if (startingNumber != null) {
            // The builder receives one less than the requested next issue number, e.g. 1 becomes
            // 0L and 100 becomes 99L.
            builder.withStartingNumber(startingNumber - 1L)
        }
        builder.buildProject()
        // The new project is flushed before the permission cache wait and before the created
        // response is built from its URL.
        flush()
        RestUtil.waitForPermissionCacheRecalculation()
        return created(projectId.getProjectUrl())
    }
}
