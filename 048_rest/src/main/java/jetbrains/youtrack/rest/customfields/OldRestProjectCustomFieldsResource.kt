/*
 * Exposes REST endpoints for one project's custom fields: list, read, attach (PUT), update (POST)
 * and remove (DELETE). Every handler runs the logged-in check first and then resolves the project
 * by short name through findProject. The write handlers also require UPDATE_PROJECT on that
 * project before they look up the field. findField and findExistedPrototype pass their lookups
 * through assertExist, with a flag saying whether the field is expected to exist. PUT and POST
 * wait for the permission cache to recalculate and then answer with the field's URL from urlOf.
 */
package jetbrains.youtrack.rest.customfields

import javax.ws.rs.DELETE
import javax.ws.rs.GET
import javax.ws.rs.POST
import javax.ws.rs.PUT
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.QueryParam
import javax.ws.rs.core.Context
import javax.ws.rs.core.Response
import javax.ws.rs.core.UriInfo

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.fields
import jetbrains.charisma.rest.IsLoggedInSecurityConstraint
import jetbrains.charisma.rest.RestUtil
import jetbrains.mps.webr.rpc.rest.filter.runtime.Transactional
import jetbrains.mps.webr.rpc.rest.runtime.Resource
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.rest.assertExist
import jetbrains.youtrack.rest.created
import jetbrains.youtrack.rest.deleted
import jetbrains.youtrack.rest.updated
import jetbrains.youtrack.rest.user.assertHasPermission

import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.size

import webr.framework.url.UrlUtil

@Path("/admin/project/{project}/customfield")
@Produces("application/xml;charset=UTF-8", "application/json;charset=UTF-8")
@Transactional
class OldRestProjectCustomFieldsResource : Resource {
    companion object {
        /**
         * Uses the project's shortName as the path segment, matching how findProject resolves the
         * {project} parameter. For example, project "DEMO" and field "Priority" give
         * admin/project/DEMO/customfield/Priority.
         */
        fun urlOf(project: XdProject, name: String): UrlUtil.Url {
            val restPathUri = UrlUtil.getRestPathUri("admin", "project", project.shortName, "customfield")
            return restPathUri.addPathElements(name)
                    .addQueryParameters()
        }
    }

    @GET
    fun get(@PathParam("project") project: String): List<ProjectCustomFieldRef> {
        IsLoggedInSecurityConstraint.check()

        val xdProject = findProject(project)
        // Only fields the caller may read are listed, so the list can be empty even when the
        // project has fields.
        return xdProject.fields.asSequence()
                .filter { it.isAccessible(Operation.READ) }
                .map { ProjectCustomFieldRef(it) }
                .toList()
    }

    @GET
    @Path("/{customFieldName}")
    fun getCustomFieldName(@PathParam("project") project: String, @PathParam("customFieldName") customFieldName: String): ProjectCustomFieldBean {
        IsLoggedInSecurityConstraint.check()
        assertHasReadPermissionToProjectField(project, customFieldName)
        val projectCustomField = project
                .let { findProject(it) }
                .let { findField(it, customFieldName, true) }
        return ProjectCustomFieldBean(projectCustomField!!)
    }

    @PUT
    @Path("/{customFieldName}")
    fun putCustomFieldName(@PathParam("project") project: String, @PathParam("customFieldName") customFieldName: String, @QueryParam("emptyFieldText") emptyFieldText: String?, @Context uriInfo: UriInfo?): Response {
        IsLoggedInSecurityConstraint.check()

        val xdProject = findProject(project)
        assertHasPermission(Permission.UPDATE_PROJECT, xdProject)

        // The result is discarded. Only the assertExist check, called with shouldExist false,
        // matters here, and it runs before anything is attached.
        findField(xdProject, customFieldName, false)
        // The prototype is looked up globally by name, because a PUT attaches a field that the
        // project does not have yet.
        val prototype = findExistedPrototype(customFieldName)

        // The field object comes from the prototype's type for this project, and the optional
        // settings are applied to it in place.
        prototype.type.getProjectCustomField(xdProject, prototype).apply {
            if (emptyFieldText != null) {
                this.emptyFieldText = emptyFieldText
            }
            if (uriInfo != null) {
                // Every query parameter is copied, emptyFieldText included, and only the first
                // value of each is kept. For example, ?emptyFieldText=None&x=a&x=b yields
                // {emptyFieldText=None, x=a}.
                this.additionalParameters = uriInfo.queryParameters.mapValues { it.value.first() }
            }
        }
        // Runs after the field is changed and before the response is built, so the reply is sent
        // only once this call returns.
        RestUtil.waitForPermissionCacheRecalculation()
        val url = urlOf(xdProject, customFieldName)
        return created(url)
    }

    @POST
    @Path("/{customFieldName}")
    fun postCustomFieldName(@PathParam("project") project: String, @PathParam("customFieldName") customFieldName: String, @QueryParam("emptyFieldText") emptyFieldText: String?, @Context uriInfo: UriInfo): Response {
        IsLoggedInSecurityConstraint.check()

        val xdProject = findProject(project)
        assertHasPermission(Permission.UPDATE_PROJECT, xdProject)

        val projectCustomField = findField(xdProject, customFieldName, true)!!
        if (emptyFieldText != null) {
            projectCustomField.emptyFieldText = emptyFieldText
        }
        // Unlike PUT, uriInfo is non-null here, so additionalParameters is always replaced, even
        // by an empty map when no query parameters are sent.
        projectCustomField.additionalParameters = uriInfo.queryParameters.mapValues { it.value.first() }
        RestUtil.waitForPermissionCacheRecalculation()
        val url = urlOf(xdProject, customFieldName)
        // Passes customFieldName as both the old and the new name, since this endpoint never
        // renames the field.
        return updated(url, customFieldName, customFieldName)
    }

    @DELETE
    @Path("/{customFieldName}")
    fun deleteCustomFieldName(@PathParam("project") project: String, @PathParam("customFieldName") customFieldName: String): Response {
        IsLoggedInSecurityConstraint.check()

        val xdProject = findProject(project)
        assertHasPermission(Permission.UPDATE_PROJECT, xdProject)

        val projectCustomField = findField(xdProject, customFieldName, true)!!
        // A field that still holds values on any issue is not deleted. The caller gets 412
        // instead, with the explanation carried in the response's entity tag.
        return if (projectCustomField.issuesWithValues.size() > 0) {
            Response.status(Response.Status.PRECONDITION_FAILED).tag("Custom field has usages. Can't delete it").build()
        } else {
            deleted(projectCustomField, true)
        }
    }

    private fun findExistedPrototype(name: String): jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype {
        // If findByName returns null, assertExist is consulted. The trailing !! raises
        // NullPointerException should assertExist return normally for a null value.
        return XdCustomFieldPrototype.findByName(name).apply {
            if (this == null) {
                assertExist("Custom field prototype", this, name, true)
            }
        }!!
    }

    private fun findProject(project: String): XdProject {
        // Matches the shortName exactly through a query and takes the first hit.
        val firstOrNull = XdProject.filter { it.shortName eq project }.firstOrNull()
        if (firstOrNull == null) {
            assertExist("Project", firstOrNull, project, true)
        }
        return firstOrNull!!
    }

    /**
     * Finds the project's field whose prototype name equals fieldName. It may return null when
     * shouldExist is false, so callers that pass true apply !! to the result.
     */
    private fun findField(project: jetbrains.youtrack.persistent.XdProject, fieldName: String, shouldExist: Boolean): XdProjectCustomField? {
        val field = project.fields.filter { it.prototype.name eq fieldName }.firstOrNull()
        assertExist("Project custom field", field, fieldName, shouldExist)
        return field
    }
}
