/*
 * Serves the REST endpoints under /admin/customfield/versionBundle that list, read, create, rename
 * and delete version bundles and the versions inside them. Each handler first checks that the
 * caller is logged in. Read handlers then check access to the bundle, and write handlers require
 * admin or create-project permission. Bundles are found by name through findBundle, and versions
 * by name within their bundle through getVersion. Writes answer with created, updated or deleted
 * responses built from the bundle URL that the old REST bundle service returns, and the
 * class-level @Transactional covers each request.
 */
package jetbrains.youtrack.rest.customfields.versions

import javax.ws.rs.Consumes
import javax.ws.rs.DELETE
import javax.ws.rs.GET
import javax.ws.rs.POST
import javax.ws.rs.PUT
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.QueryParam
import javax.ws.rs.core.Response

import jetbrains.charisma.customfields.complex.common.RequireBundleIsAccessibleSecurityConstraint
import jetbrains.charisma.customfields.persistence.fields.XdProjectVersion
import jetbrains.charisma.customfields.persistence.fields.XdProjectVersionsBundle
import jetbrains.charisma.rest.IsLoggedInSecurityConstraint
import jetbrains.mps.webr.rpc.rest.filter.runtime.Transactional
import jetbrains.mps.webr.rpc.rest.runtime.Resource
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.rest.assertExist
import jetbrains.youtrack.rest.created
import jetbrains.youtrack.rest.deleted
import jetbrains.youtrack.rest.isRequired
import jetbrains.youtrack.rest.updated
import jetbrains.youtrack.rest.customfields.assertHasAdminOrCreateProjectPermission
import jetbrains.youtrack.rest.customfields.getOldRestBundleService

import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.filterIsInstance
import kotlinx.dnq.query.firstOrNull

@Path("/admin/customfield/versionBundle")
@Produces("application/xml;charset=UTF-8", "application/json;charset=UTF-8")
@Transactional
class OldRestVersionsBundleResource : Resource {

    @GET
    fun get(): List<ProjectVersionBundleRef> {
        // Only the login check runs here, because the READ accessibility filter below drops every
        // bundle the caller may not see instead of failing the request.
        IsLoggedInSecurityConstraint.check()
        return XdProjectVersionsBundle.all().asSequence()
            .filter { it.isAccessible(Operation.READ) }
            .map { ProjectVersionBundleRef(it) }
            .toList()
    }

    @GET
    @Path("/{bundleName}")
    fun getBundleName(@PathParam("bundleName") bundleName: String): ProjectVersionBundleBean {
        IsLoggedInSecurityConstraint.check()
        // The read endpoints check access to the named bundle rather than the admin or
        // create-project permission that the write endpoints require.
        RequireBundleIsAccessibleSecurityConstraint.check(bundleName)
        return ProjectVersionBundleBean(findBundle(bundleName, true))
    }


    @PUT
    @Consumes("application/xml")
    fun put(bundleBean: ProjectVersionBundleBean): Response {
        IsLoggedInSecurityConstraint.check()
        assertHasAdminOrCreateProjectPermission()
        // A body without a name fails here with a NullPointerException before any lookup or
        // creation.
        val bundleName = bundleBean.name!!
        // The result is discarded and shouldExist is false, so the lookup only checks the proposed
        // name against the existing bundles.
        findBundle(bundleName, false)
        val bundle = XdProjectVersionsBundle.new {
            this.name = bundleName
        }
        // Each version's ordinal is its position in the submitted list, so the third entry gets
        // ordinal 2. Missing colorIndex, archived and released fall back to 0, false and false. A
        // missing value fails through the !! below.
        bundleBean.version?.forEachIndexed { index, bean ->
            XdProjectVersion.new {
                this.name = bean.value!!
                this.bundle = bundle
                this.description = bean.description
                this.colorIndex = bean.colorIndex ?: 0
                this.archived = bean.archived ?: false
                this.released = bean.released ?: false
                this.ordinal = index
                this.releaseDate = bean.releaseDate
            }
        }
        return created(getOldRestBundleService().urlOf(bundle))
    }

    @POST
    @Path("/{bundleName}")
    fun postBundleName(
        @PathParam("bundleName") bundleName: String,
        @QueryParam("newName") newName: String?,
    ): Response {
        IsLoggedInSecurityConstraint.check()
        assertHasAdminOrCreateProjectPermission()
        // shouldExist is true, so the bundle must already exist before the newName requirement is
        // checked.
        val bundle = findBundle(bundleName, true)!!
        "newName".isRequired(newName)
        val oldName = bundle.name
        // The rename happens only when the name actually changes. The new name is checked against
        // the existing bundles first, and the response reports both the old and the new name.
        if (newName != oldName) {
            findBundle(newName!!, false)
            bundle.name = newName
        }
        return updated(getOldRestBundleService().urlOf(bundle), oldName, newName)
    }

    @DELETE
    @Path("/{bundleName}")
    fun deleteBundleName(@PathParam("bundleName") bundleName: String): Response {
        IsLoggedInSecurityConstraint.check()
        assertHasAdminOrCreateProjectPermission()

        // The bundle must exist. The found entity is passed to deleted, which builds the response.
        return deleted(findBundle(bundleName, true))
    }

    @GET
    @Path("/{bundleName}/{versionName}")
    fun getBundleNameVersionName(
        @PathParam("bundleName") bundleName: String,
        @PathParam("versionName") versionName: String,
    ): ProjectVersionBean {
        IsLoggedInSecurityConstraint.check()
        RequireBundleIsAccessibleSecurityConstraint.check(bundleName)
        // Access is checked against the name before both lookups, and then the bundle and the
        // version must both exist.
        val bundle = findBundle(bundleName, true)!!
        val version = getVersion(bundle, versionName, true)!!
        return ProjectVersionBean(version)
    }

    @PUT
    @Path("/{bundleName}/{versionName}")
    fun putBundleNameVersionName(
        @PathParam("bundleName") bundleName: String,
        @PathParam("versionName") versionName: String,
        @QueryParam("description") description: String?,
        @QueryParam("colorIndex") colorIndex: Int?,
        @QueryParam("releaseDate") releaseDate: Long?,
        @QueryParam("released") released: Boolean,
        @QueryParam("archived") archived: Boolean,
    ): Response {
        IsLoggedInSecurityConstraint.check()
        assertHasAdminOrCreateProjectPermission()
        val bundle = findBundle(bundleName, true)!!
        // The result is discarded, so this lookup only checks that no version in the bundle
        // already has this name.
        getVersion(bundle, versionName, false)
        XdProjectVersion.new {
            // The new version is attached through the bundle's children, unlike put, which sets
            // the version's bundle field and an ordinal. When colorIndex is absent, the entity's
            // own default is kept.
            bundle.children.add(this)
            name = versionName
            this.description = description
            this.releaseDate = releaseDate
            this.released = released
            this.archived = archived
            if (colorIndex != null) {
                this.colorIndex = colorIndex
            }
        }
        return created(getOldRestBundleService().urlOf(bundle))
    }


    @POST
    @Path("/{bundleName}/{versionName}")
    fun postBundleNameVersionName(
        @PathParam("bundleName") bundleName: String,
        @PathParam("versionName") versionName: String,
        @QueryParam("newName") newName: String?,
        @QueryParam("description") description: String?,
        @QueryParam("colorIndex") colorIndex: Int?,
        @QueryParam("releaseDate") releaseDate: Long?,
        @QueryParam("released") released: Boolean?,
        @QueryParam("archived") archived: Boolean?,
    ): Response {
        IsLoggedInSecurityConstraint.check()
        assertHasAdminOrCreateProjectPermission()
        val bundle = findBundle(bundleName, true)!!
        val version = getVersion(bundle, versionName, true)!!
        // Every field is optional and changes only when supplied. An empty description counts as
        // absent, so this endpoint cannot clear a description.
        if (!description.isNullOrEmpty()) {
            version.description = description
        }
        if (releaseDate != null) {
            version.releaseDate = releaseDate
        }
        if (released != null) {
            version.released = released
        }
        if (archived != null) {
            version.archived = archived
        }
        if (colorIndex != null) {
            version.colorIndex = colorIndex
        }
        val oldName = version.name
        // A null, empty or unchanged newName leaves the name as it is. Otherwise the new name is
        // checked against the bundle's other versions before the rename.
        if (!newName.isNullOrEmpty() && newName != oldName) {
            getVersion(bundle, newName, false)
            version.name = newName
        }
        return updated(getOldRestBundleService().urlOf(bundle), oldName, newName)
    }

    @DELETE
    @Path("/{bundleName}/{versionName}")
    fun deleteBundleNameVersionName(
        @PathParam("bundleName") bundleName: String,
        @PathParam("versionName") versionName: String,
    ): Response {
        IsLoggedInSecurityConstraint.check()
        assertHasAdminOrCreateProjectPermission()
        val bundle = findBundle(bundleName, true)!!
        // Both the bundle and the version must exist before the version is passed to deleted.
        return deleted(getVersion(bundle, versionName, true))
    }

    /**
     * Returns the first bundle whose name equals bundleName exactly. assertExist gets the result
     * together with shouldExist, which tells it whether the caller expects the bundle to be
     * present (true) or the name to be free (false).
     */
    private fun findBundle(bundleName: String, shouldExist: Boolean): XdProjectVersionsBundle? {
        val result = XdProjectVersionsBundle.filter { it.name eq bundleName }.firstOrNull()
        assertExist("Version bundle", result, bundleName, shouldExist)

        return result
    }

    private fun getVersion(
        bundle: XdProjectVersionsBundle,
        versionName: String,
        shouldExist: Boolean,
    ): XdProjectVersion? {
        // Only the bundle's children that are XdProjectVersion are searched, so a name that
        // matches another kind of child is not found.
        val result = bundle.children.filterIsInstance(XdProjectVersion)
            .filter { it.name eq versionName }
            .firstOrNull()
        assertExist("State field", result?.entity, versionName, shouldExist)

        return result
    }

}
