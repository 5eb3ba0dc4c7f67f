/*
 * Exposes custom field prototypes over REST for listing, reading, creating, updating and deleting.
 * Every endpoint first requires a logged-in user, and the three changing endpoints also call
 * assertHasAdminOrCreateProjectPermission. Prototypes are looked up by name: findExisted for reads
 * and updates, and assertNotExisted before a create or a rename. Create and update wait for
 * permission cache recalculation, then answer with a URL from urlOf. Delete only queues a
 * background job.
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
import jetbrains.charisma.customfields.plugin.XdCustomFieldType
import jetbrains.charisma.customfields.plugin.customFieldTypesManager
import jetbrains.charisma.persistence.customfields.userActionJobContainer
import jetbrains.charisma.persistent.IssueFolderUtil
import jetbrains.charisma.rest.IsLoggedInSecurityConstraint
import jetbrains.charisma.rest.RestUtil
import jetbrains.charisma.smartui.watchFolder.SpecialFolders
import jetbrains.exodus.entitystore.Entity
import jetbrains.mps.webr.rpc.rest.filter.runtime.Transactional
import jetbrains.mps.webr.rpc.rest.provider.exception.BadRequestException
import jetbrains.mps.webr.rpc.rest.runtime.Resource
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.rest.RestEntities
import jetbrains.youtrack.rest.assertExist
import jetbrains.youtrack.rest.created
import jetbrains.youtrack.rest.updated

import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.intersect
import kotlinx.dnq.query.isNotEmpty
import kotlinx.dnq.query.mapDistinct

import webr.framework.url.UrlUtil
import webr.framework.url.UrlUtil.Url

@Path("/admin/customfield/field")
@Produces("application/xml;charset=UTF-8", "application/json;charset=UTF-8")
@Transactional
class OldRestCustomFieldsPrototypesResource : Resource {

    @GET
    fun get(@QueryParam("types") types: Set<String>, @QueryParam("projects") projects: Set<String>): List<CustomFieldPrototypeRef> {
        IsLoggedInSecurityConstraint.check()

        // Each requested type name is resolved through customFieldTypesManager. An empty set
        // leaves the next step unfiltered, so every type is returned.
        val requestedTypes = types.map { customFieldTypesManager.getType(it) }
        return XdCustomFieldPrototype.all().asSequence()
            .let { result -> if (requestedTypes.isEmpty()) result else result.filter { requestedTypes.contains(it.type) } }
            .let { result ->
                val resultingProjects = SpecialFolders.getProjects(IssueFolderUtil.findByIds(projects)).asQuery(XdProject)
                // The project ids are resolved to folders and expanded by
                // SpecialFolders.getProjects. If that yields no project, no project filter
                // applies. Otherwise a prototype is kept when at least one of its instances
                // belongs to one of those projects. For example, with projects={A}, a prototype
                // attached to B and A is kept, and one attached only to B is dropped.
                if (resultingProjects.isNotEmpty) result.filter { prototype -> prototype.instances.mapDistinct(XdProjectCustomField::project).intersect(resultingProjects).isNotEmpty }
                else result
            }
            .map { CustomFieldPrototypeRef(it) }.toList()
    }

    @GET
    @Path("/{customFieldName}")
    fun getCustomFieldName(@PathParam("customFieldName") customFieldName: String): CustomFieldPrototypeBean {
        IsLoggedInSecurityConstraint.check()

        val prototype = findExisted(customFieldName)
        return CustomFieldPrototypeBean(prototype)
    }

    @PUT
    @Path("/{customFieldName}")
    @Produces("application/xml;charset=UTF-8", "application/json;charset=UTF-8")
    fun putCustomFieldName(@PathParam("customFieldName") customFieldName: String,
                           @QueryParam("type") type: String?,
                           @QueryParam("isPrivate") isPrivate: Boolean,
                           @QueryParam("visibleByDefault") visibleByDefault: Boolean,
                           @QueryParam("autoAttached") autoAttached: Boolean,
                           @QueryParam("typeName") typeName: String?,
                           @Context uriInfo: UriInfo?): Response {
        IsLoggedInSecurityConstraint.check()
        assertHasAdminOrCreateProjectPermission()
        // The trim drops every character up to and including space, control characters among them.
        // So " Priority " is stored and checked for uniqueness as "Priority".
        val name = customFieldName.trim { it <= ' ' }

        assertNotExisted(name)
        // type wins over typeName when both are given. If both are null, the request ends in the
        // BadRequestException below.
        val s = type ?: typeName
        if (s != null) {
            val cType = typeOf(s)
            val prototype = cType.getXdPrototype(name)
            prototype.defaults.isPrivate = isPrivate
            prototype.defaultVisibility = visibleByDefault
            prototype.autoAttached = autoAttached
            if (uriInfo != null) {
                // The full query string is handed to the type's setDefaults as a single-valued
                // map, so type-specific defaults can be sent alongside the named parameters.
                cType.setDefaults(prototype.entity, RestEntities.getSingleValuedMap(uriInfo.queryParameters))
            }
            // Waiting here means the response is sent only after permission caches reflect the new
            // prototype.
            RestUtil.waitForPermissionCacheRecalculation()
            return created(urlOf(name))
        }
        throw BadRequestException("Either type or typeName is required")
    }

    @POST
    @Path("/{customFieldName}")
    fun postCustomFieldName(@PathParam("customFieldName") customFieldName: String,
                            @QueryParam("newName") newName: String?,
                            @QueryParam("isPrivate") isPrivate: Boolean?,
                            @QueryParam("visibleByDefault") visibleByDefault: Boolean?,
                            @QueryParam("localizedName") localizedName: String?,
                            @QueryParam("autoAttached") autoAttached: Boolean?,
                            @Context uriInfo: UriInfo?): Response {
        IsLoggedInSecurityConstraint.check()
        assertHasAdminOrCreateProjectPermission()
        // A newName that is null, or empty after trimming, means no rename.
        val trimmedNewName = newName?.trim { it <= ' ' }

        val prototype = findExisted(customFieldName)
        // An empty localizedName is ignored. A non-empty one is rejected with 400 when the
        // prototype can't be localized.
        if (localizedName != null && !localizedName.isEmpty()) {
            if (!prototype.canBeLocalized()) {
                throw BadRequestException("Field can't be localized")
            }
            prototype.localizedName = localizedName
        }

        // Privacy is pushed to every existing project instance as well as to the prototype
        // defaults, so current and future attachments agree.
        if (isPrivate != null) {
            for (instance in prototype.instances.asSequence()) {
                instance.isPrivate = isPrivate
            }
            prototype.defaults.isPrivate = isPrivate
        }
        if (visibleByDefault != null) {
            prototype.defaultVisibility = visibleByDefault
        }
        if (autoAttached != null) {
            prototype.autoAttached = autoAttached
        }
        // The old name is captured before any rename so that updated() receives both names.
        val oldName = prototype.name
        // Renaming to the current name is skipped. Otherwise assertNotExisted would find this same
        // prototype and reject the request.
        if (trimmedNewName != null && !trimmedNewName.isEmpty() && trimmedNewName != oldName) {
            assertNotExisted(trimmedNewName)
            prototype.name = trimmedNewName
        }
        if (uriInfo != null) {
            // This uses the prototype's stored type, because POST can't change the type.
            prototype.type.setDefaults(prototype.entity, RestEntities.getSingleValuedMap(uriInfo.queryParameters))
        }
        RestUtil.waitForPermissionCacheRecalculation()
        return updated(urlOf(prototype.name), oldName, trimmedNewName)

    }

    @DELETE
    @Path("/{customFieldName}")
    fun deleteCustomFieldName(@PathParam("customFieldName") customFieldName: String): Response {
        IsLoggedInSecurityConstraint.check()
        assertHasAdminOrCreateProjectPermission()

        // The lookup uses the raw path value, without the trimming applied by PUT and POST.
        val field = XdCustomFieldPrototype.findByName(customFieldName)
        if (field == null) {
            assertExist("Custom field prototype", null as Entity?, customFieldName, true)
        } else {
            // The deletion runs later as a job in its own transient-store transaction, keyed by
            // the prototype's entity. That is why the response is 202 Accepted, not a confirmation
            // that deletion happened.
            userActionJobContainer.getOrCreateJob(Runnable { DnqUtils.getTransientStore().transactional { field.deleteField() } }, "Delete prototype " + field.name, field.entity)
        }
        return Response.status(Response.Status.ACCEPTED).build()
    }

    private fun findExisted(customFieldName: String): XdCustomFieldPrototype {
        val prototype = XdCustomFieldPrototype.findByName(customFieldName)
        if (prototype == null) {
            // A null entity with the flag true reports the name as missing.
            assertExist("Custom field prototype", null as Entity?, customFieldName, true)
        }
        // The !! relies on assertExist not returning for a missing prototype. If it did return,
        // this would throw NullPointerException.
        return prototype!!
    }

    private fun assertNotExisted(customFieldName: String) {
        val prototype = XdCustomFieldPrototype.findByName(customFieldName)
        if (prototype != null) {
            // The existing entity with the flag false reports the name as already taken.
            assertExist("Custom field prototype", prototype.entity, customFieldName, false)
        }
    }

    private fun typeOf(name: String): XdCustomFieldType<*> {
        // The match is exact and case-sensitive. first throws NoSuchElementException when no
        // registered type has this name, so an unknown type is not turned into a
        // BadRequestException.
        return customFieldTypesManager.fieldTypes.first { it.name == name }
    }

    companion object {

        /**
         * Builds the admin/customfield/field/<name> REST path, used as the address in created and
         * updated responses.
         */
        fun urlOf(name: String): Url {
            return UrlUtil.getRestPathUri("admin", "customfield", "field").addPathElements(name).addQueryParameters()
        }
    }
}
