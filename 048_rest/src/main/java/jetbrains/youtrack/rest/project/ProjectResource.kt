/*
 * Serves read-only project and issue listings under /project to logged-in users. Both project
 * listings use getProjects, which selects projects by the caller's READ_ISSUE or CREATE_ISSUE
 * permission. The two listings differ in output. getAll chooses between short, JSON and full
 * representations based on verbose and the Accept header, while getAllShort returns only short
 * forms. getIssues also refuses guests and hands filtering and paging to getFilteredIssues.
 */
package jetbrains.youtrack.rest.project

import javax.servlet.http.HttpServletRequest
import javax.ws.rs.GET
import javax.ws.rs.Path
import javax.ws.rs.Produces
import javax.ws.rs.QueryParam
import javax.ws.rs.core.Context
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response

import jetbrains.charisma.persistent.currentUser
import jetbrains.charisma.persistent.security
import jetbrains.charisma.rest.IsLoggedInSecurityConstraint
import jetbrains.charisma.rest.IsNotGuestSecurityConstraint
import jetbrains.mps.webr.rpc.rest.filter.runtime.Transactional
import jetbrains.mps.webr.rpc.rest.runtime.Resource
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.db.util.asIterable
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.rest.issue.getFilteredIssues
import jetbrains.youtrack.rest.project.beans.IssueOldList
import jetbrains.youtrack.rest.project.beans.Project
import jetbrains.youtrack.rest.project.beans.ProjectJson
import jetbrains.youtrack.rest.project.beans.ProjectShort

import kotlinx.dnq.toXd

import mu.KLogging

import org.springframework.stereotype.Service

@Service
@Path("/project")
@Produces("application/xml;charset=UTF-8", "application/json;charset=UTF-8")
@Transactional
class ProjectResource: Resource {
    /**
     * The companion supplies the logger used when the Accept header cannot be parsed.
     */
    companion object : KLogging()

    @GET
    @Path("/all")
    /**verbose - to create full representation*/
    fun getAll(@QueryParam("readOnly") readOnly: Boolean?, @QueryParam("updateOnly") updateOnly: Boolean?, @QueryParam("verbose") verbose: Boolean?, @Context req: HttpServletRequest?): Response {
        IsLoggedInSecurityConstraint.check()
        val projects = getProjects(readOnly, updateOnly)
        var acceptedType : MediaType? = null
        /**
         * If MediaType.valueOf rejects the Accept header with IllegalArgumentException,
         * acceptedType stays null and the error is only logged at debug level. A verbose request
         * then gets the full Project form.
         */
        try {
            acceptedType = if (req != null) MediaType.valueOf(req.getHeader("Accept")) else null
        } catch(ex: IllegalArgumentException) {
            logger.debug { "Unsupported media type: ${ex.message}" }
        }

        /**
         * A null or false verbose both give ProjectShort. The JSON form is chosen only when the
         * parsed type equals application/json exactly. MediaType equality also compares
         * parameters, so "application/json;charset=UTF-8" falls through to Project.
         */
        return if (verbose != true)
            Response.ok(projects.map { ProjectShort(it) }.toTypedArray()).build()
        else if (MediaType.APPLICATION_JSON_TYPE == acceptedType)
                Response.ok(projects.map { ProjectJson(it) }.toTypedArray()).build()
        else
            Response.ok(projects.map { Project(it) }.toTypedArray()).build()
    }

    @GET
    @Path("/allShort")
    fun getAllShort(
            @QueryParam("readOnly") readOnly: Boolean?,
            @QueryParam("updateOnly") updateOnly: Boolean?
    ): List<ProjectShort> {
        IsLoggedInSecurityConstraint.check()
        return getProjects(readOnly, updateOnly).map { ProjectShort(it) }
    }

    @GET
    @Path("/issues")
    fun getIssues( /***
       "filter" - search query*/
    @QueryParam("filter") filter: String?,
        /**
        "after" & "max" - parameters for paging*/
    @QueryParam("after") after: Int?, @QueryParam("max") max: Int?,
        /**
      "updatedAfter" - return only issues which were updated after this date, in Long format*/
    @QueryParam("updatedAfter") updatedAfter: Long?): IssueOldList {
        IsLoggedInSecurityConstraint.check()
        IsNotGuestSecurityConstraint.check()

        // The paging values and updatedAfter are forwarded unchecked, so null values are left for
        // getFilteredIssues to handle.
        val result = getFilteredIssues(null, filter, after, max, updatedAfter, false)
        return IssueOldList(result.asIterable())
    }

    private fun getProjects(readonly: Boolean?, updateOnly: Boolean?): Iterable<XdProject> {
        return when {
            // When both flags are true, readOnly wins. Every branch converts the permitted
            // entities to XdProject.
            readonly == true -> security.getProjects(currentUser.get(), Permission.READ_ISSUE, false).map { it.toXd<XdProject>() }

            updateOnly == true -> security.getProjects(currentUser.get(), Permission.CREATE_ISSUE, false).map { it.toXd<XdProject>() }

            else -> {
                val createProjects = security.getProjects(currentUser.get(), Permission.CREATE_ISSUE, false)
                val readProjects = security.getProjects(currentUser.get(), Permission.READ_ISSUE, false)
                // With neither flag set, projects the user can create issues in are merged with
                // those they can read. The union removes duplicates, so a project in both sets
                // appears once, with the create set's order first.
                createProjects.union(readProjects).map { it.toXd<XdProject>() }
            }
        }
    }
}
