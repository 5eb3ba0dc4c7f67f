/*
 * Serves a REST API under /admin/customfield/buildBundle for build bundles and the builds inside
 * them, supporting listing, reading, creating, renaming, updating and deleting. Every handler
 * first requires a logged-in user. Single-bundle and single-build reads also check bundle
 * accessibility, while writes require admin or create-project permission. Bundles and builds are
 * resolved by name through findBundle and findBuild. Their shouldExist flag lets one lookup serve
 * as the existence check before a read, update or delete, and as the duplicate-name check before a
 * create or rename. Results go back through the created, updated and deleted helpers, using URLs
 * from the bundle service or getUrl.
 */
package jetbrains.youtrack.rest.customfields.build

import javax.ws.rs.Consumes
import javax.ws.rs.DELETE
import javax.ws.rs.GET
import javax.ws.rs.POST
import javax.ws.rs.PUT
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.QueryParam
import javax.ws.rs.core.MediaType.APPLICATION_JSON
import javax.ws.rs.core.MediaType.APPLICATION_XML
import javax.ws.rs.core.Response

import jetbrains.charisma.customfields.complex.common.RequireBundleIsAccessibleSecurityConstraint
import jetbrains.charisma.customfields.persistence.fields.XdBuild
import jetbrains.charisma.customfields.persistence.fields.XdBuildsBundle
import jetbrains.charisma.rest.IsLoggedInSecurityConstraint
import jetbrains.mps.webr.rpc.rest.filter.runtime.Transactional
import jetbrains.mps.webr.rpc.rest.runtime.Resource
import jetbrains.youtrack.rest.assertExist
import jetbrains.youtrack.rest.created
import jetbrains.youtrack.rest.deleted
import jetbrains.youtrack.rest.isRequired
import jetbrains.youtrack.rest.updated
import jetbrains.youtrack.rest.customfields.assertHasAdminOrCreateProjectPermission
import jetbrains.youtrack.rest.customfields.oldRestBundleService

import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.filterIsInstance
import kotlinx.dnq.query.firstOrNull

import webr.framework.url.UrlUtil

@Path("/admin/customfield/buildBundle")
@Produces(APPLICATION_XML + ";charset=UTF-8", APPLICATION_JSON + ";charset=UTF-8")
@Transactional
class OldRestBuildsBundleResource : Resource {

    @GET
    fun get(): List<BuildBundleRef> {
        IsLoggedInSecurityConstraint.check()
        // Returns a reference for every bundle and requires only a login, unlike the single-bundle
        // read, which also checks accessibility.
        return XdBuildsBundle.all().asSequence().map { BuildBundleRef(it) }.toList()
    }

    @GET
    @Path("/{bundleName}")
    fun getBundleName(@PathParam("bundleName") bundleName: String): BuildBundleBean {
        IsLoggedInSecurityConstraint.check()
        // Accessibility is checked by name before the bundle is looked up.
        RequireBundleIsAccessibleSecurityConstraint.check(bundleName)
        return BuildBundleBean(findBundle(bundleName, true)!!)
    }

    @PUT
    @Consumes(APPLICATION_XML)
    fun put(bundleBean: BuildBundleBean): Response {
        IsLoggedInSecurityConstraint.check()
        assertHasAdminOrCreateProjectPermission()

        // A body without a name fails here with a null-pointer error, before any entity is
        // created.
        val name = bundleBean.name!!
        // The result is discarded; the call with shouldExist false is the duplicate-name check
        // before creation.
        findBundle(name, false)

        // The bundle is created first so that each build below can point to it.
        val newBundle = XdBuildsBundle.new {
            this.name = bundleBean.name!!
        }
        // builds keep the order in which they were sent
        bundleBean.build?.forEachIndexed { i, buildBean ->
            XdBuild.new {
                // Each build's value becomes its name. An omitted colorIndex becomes 0, and the
                // third build sent gets ordinal 2.
                this.name = buildBean.value!!
                this.bundle = newBundle
                this.assembleDate = buildBean.assembleDate
                this.description = buildBean.description
                this.colorIndex = buildBean.colorIndex ?: 0
                this.ordinal = i
            }
        }

        // The created response carries the new bundle's URL from the bundle service.
        return created(oldRestBundleService.urlOf(newBundle))
    }

    @POST
    @Path("/{bundleName}")
    fun postBundleName(@PathParam("bundleName") bundleName: String, @QueryParam("newName") newName: String): Response {
        IsLoggedInSecurityConstraint.check()
        assertHasAdminOrCreateProjectPermission()
        // The bundle is resolved before newName is validated, so a missing bundle is reported
        // first.
        val bundle = findBundle(bundleName, true)!!

        "newName".isRequired(newName)
        val oldName = bundle.name
        // Renaming to the current name is a no-op; skipping the duplicate check keeps it from
        // matching the bundle itself.
        if (newName != oldName) {
            findBundle(newName, false)
            bundle.name = newName
        }

        // The updated response receives both the old and the requested name.
        return updated(oldRestBundleService.urlOf(bundle), oldName, newName)
    }

    @DELETE
    @Path("/{bundleName}")
    fun deleteBundleName(@PathParam("bundleName") bundleName: String): Response {
        IsLoggedInSecurityConstraint.check()
        assertHasAdminOrCreateProjectPermission()
        // The bundle found by name, or the failed lookup, is handed to deleted.
        return deleted(findBundle(bundleName, true))
    }

    @GET
    @Path("/{bundleName}/{buildName}")
    fun getBundleNameBuildName(@PathParam("bundleName") bundleName: String, @PathParam("buildName") buildName: String): BuildBean {
        IsLoggedInSecurityConstraint.check()
        RequireBundleIsAccessibleSecurityConstraint.check(bundleName)
        val bundle = findBundle(bundleName, true)!!
        return BuildBean(findBuild(bundle, buildName, true))
    }

    @PUT
    @Path("/{bundleName}/{buildName}")
    fun putBundleNameBuildName(@PathParam("bundleName") bundleName: String, @PathParam("buildName") buildName: String, @QueryParam("description") description: String?, @QueryParam("colorIndex") colorIndex: Int?, @QueryParam("assembleDate") assembleDate: Long?): Response {
        IsLoggedInSecurityConstraint.check()
        assertHasAdminOrCreateProjectPermission()
        val bundle = findBundle(bundleName, true)!!

        // The duplicate check searches only this bundle's children, so the same build name may
        // exist in other bundles.
        findBuild(bundle, buildName, false)

        val newBuild = XdBuild.new {
            // The build is linked both into the bundle's children and through its bundle
            // reference.
            bundle.children.add(this)
            this.assembleDate = assembleDate
            this.bundle = bundle
            this.assembleDate = assembleDate
            this.description = description
            this.colorIndex = colorIndex ?: 0
            this.name = buildName
        }

        return created(getUrl(newBuild))
    }

    @POST
    @Path("/{bundleName}/{buildName}")
    fun postBundleNameBuildName(@PathParam("bundleName") bundleName: String, @PathParam("buildName") buildName: String, @QueryParam("newName") newName: String?, @QueryParam("description") description: String?, @QueryParam("colorIndex") colorIndex: Int?, @QueryParam("assembleDate") assembleDate: Long?): Response {
        IsLoggedInSecurityConstraint.check()
        assertHasAdminOrCreateProjectPermission()
        val bundle = findBundle(bundleName, true)!!
        val item = findBuild(bundle, buildName, true)!!

        // Each optional parameter overwrites its field only when given, and omitted ones keep
        // their stored values.
        if (assembleDate != null) item.assembleDate = assembleDate
        val oldName = item.name
        // An empty or unchanged newName leaves the name as is, which also keeps the duplicate
        // check from finding the item itself.
        if (newName != null && newName.length > 0 && oldName != newName) {
            findBuild(bundle, newName, false)
            item.name = newName
        }
        if (description != null) item.description = description
        if (colorIndex != null) item.colorIndex = colorIndex

        // newName may be null here when no rename was requested.
        return updated(getUrl(item), oldName, newName)
    }

    @DELETE
    @Path("/{bundleName}/{buildName}")
    fun deleteBundleNameBuildName(@PathParam("bundleName") bundleName: String, @PathParam("buildName") buildName: String): Response {
        IsLoggedInSecurityConstraint.check()
        assertHasAdminOrCreateProjectPermission()

        val bundle = findBundle(bundleName, true)!!
        return deleted(findBuild(bundle, buildName, true))
    }

    private fun findBuild(bundle: XdBuildsBundle, buildName: String, shouldExist: Boolean): XdBuild? {
        // Narrows the bundle's children to XdBuild, then takes the first one whose name matches
        // exactly.
        val build = bundle.children.filterIsInstance(XdBuild).filter { it.name eq buildName }.firstOrNull()
        assertExist("Build", build, buildName, shouldExist)
        return build
    }

    private fun getUrl(build: XdBuild): UrlUtil.Url {
        // Builds admin/customfield/buildBundle/{bundle name}/{build name}, mirroring the per-build
        // @Path. It requires the build to have a bundle.
        return UrlUtil.getRestPathUri("admin", "customfield", "buildBundle").addPathElements(build.bundle!!.name, build.name).addQueryParameters()
    }

    private fun findBundle(bundleName: String, shouldExist: Boolean): XdBuildsBundle? {
        // Searches all bundles globally by exact name and takes the first match.
        val bundle = XdBuildsBundle.filter { it.name eq bundleName }.firstOrNull()
        assertExist("Build bundle", bundle, bundleName, shouldExist)
        return bundle
    }
}
