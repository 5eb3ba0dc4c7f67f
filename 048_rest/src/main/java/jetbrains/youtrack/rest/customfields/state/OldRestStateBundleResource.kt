/*
 * Serves the admin REST endpoints for state bundles: listing readable bundles, reading one bundle
 * or one state, creating a bundle together with its states, renaming a bundle, and adding, editing
 * or deleting single states. Every handler first checks that the caller is logged in. Reads then
 * apply the bundle-access constraint, and writes require admin or create-project permission.
 * Entities are resolved through getBundle and getStateField, which match exact names and use the
 * shouldExist flag to reject either a missing entity or an already present one.
 */
package jetbrains.youtrack.rest.customfields.state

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
import jetbrains.charisma.customfields.persistence.fields.XdState
import jetbrains.charisma.customfields.persistence.fields.XdStatesBundle
import jetbrains.charisma.rest.IsLoggedInSecurityConstraint
import jetbrains.mps.webr.rpc.rest.filter.runtime.Transactional
import jetbrains.mps.webr.rpc.rest.provider.exception.BadRequestException
import jetbrains.mps.webr.rpc.rest.runtime.Resource
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.rest.assertExist
import jetbrains.youtrack.rest.created
import jetbrains.youtrack.rest.customfields.assertHasAdminOrCreateProjectPermission
import jetbrains.youtrack.rest.customfields.oldRestBundleService
import jetbrains.youtrack.rest.deleted
import jetbrains.youtrack.rest.isRequired
import jetbrains.youtrack.rest.updated

import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.filterIsInstance
import kotlinx.dnq.query.firstOrNull

@Path("/admin/customfield/stateBundle")
@Produces("application/xml;charset=UTF-8", "application/json;charset=UTF-8")
@Transactional
class OldRestStateBundleResource : Resource {

    @GET
    fun get(): List<StateBundleRef> {
        IsLoggedInSecurityConstraint.check()
        // Bundles the caller cannot read are dropped silently rather than failing the request, so
        // the result may be an empty list.
        return XdStatesBundle.all().asSequence().filter {
            it.isAccessible(Operation.READ)
        }.map {
            StateBundleRef(it)
        }.toList()
    }

    @GET
    @Path("/{bundleName}")
    fun getBundleName(@PathParam("bundleName") bundleName: String): StateBundleBean {
        IsLoggedInSecurityConstraint.check()
        RequireBundleIsAccessibleSecurityConstraint.check(bundleName)
        // Passing shouldExist as true rejects an unknown name, so StateBundleBean always receives
        // an existing bundle here.
        return StateBundleBean(getBundle(bundleName, true))
    }

    @PUT
    @Consumes("application/xml")
    fun put(bundleBean: StateBundleBean): Response {
        IsLoggedInSecurityConstraint.check()
        assertHasAdminOrCreateProjectPermission()

        // The name is required, and a body without one fails here before anything is created.
        val bundleName = bundleBean.name!!

        // Passing shouldExist as false rejects the request when a bundle with this name already
        // exists, which keeps bundle names unique through this resource.
        getBundle(bundleName, false) // Assert that bundle does not exist

        val bundle = XdStatesBundle {
            name = bundleName
        }

        // Ordinals follow the order of states in the body, so states listed as [Open, Fixed] get
        // ordinals 0 and 1. A missing state list creates an empty bundle, and a missing colorIndex
        // or isResolved defaults to 0 or false.
        bundleBean.state?.forEachIndexed { index, fieldBean ->
            XdState {
                name = fieldBean.value!!
                this.bundle = bundle
                description = fieldBean.description
                colorIndex = fieldBean.colorIndex ?: 0
                isResolved = fieldBean.isResolved ?: false
                ordinal = index
            }
        }

        return created(oldRestBundleService.urlOf(bundle))
    }

    @POST
    @Path("/{bundleName}")
    fun postBundleName(
            @PathParam("bundleName") bundleName: String,
            @QueryParam("newName") newName: String?): Response {
        IsLoggedInSecurityConstraint.check()
        assertHasAdminOrCreateProjectPermission()

        val bundle = getBundle(bundleName, true)!!
        "newName".isRequired(newName)
        val oldName = bundle.name
        // Renaming to the current name skips the uniqueness check, which would otherwise find this
        // same bundle and reject the request.
        if (newName != oldName) {
            getBundle(newName!!, false) // Assert that bundle with new name does not exist
            bundle.name = newName
        }

        return created(oldRestBundleService.urlOf(bundle))
    }

    @DELETE
    @Path("/{bundleName}")
    fun deleteBundleName(@PathParam("bundleName") bundleName: String): Response {
        IsLoggedInSecurityConstraint.check()
        assertHasAdminOrCreateProjectPermission()
        // The bundle passed to deleted has already been confirmed to exist by getBundle.
        return deleted(getBundle(bundleName, true))
    }

    @GET
    @Path("/{bundleName}/{fieldName}")
    fun getBundleNameFieldName(
            @PathParam("bundleName") bundleName: String,
            @PathParam("fieldName") fieldName: String): StateBean {
        IsLoggedInSecurityConstraint.check()
        RequireBundleIsAccessibleSecurityConstraint.check(bundleName)
        // Both lookups use shouldExist as true, so an unknown bundle or state name is rejected
        // before the bean is built.
        return StateBean(getStateField(getBundle(bundleName, true)!!,
                fieldName, true)!!)
    }

    @PUT
    @Path("/{bundleName}/{stateName}")
    fun putBundleNameFieldName(
            @PathParam("bundleName") bundleName: String,
            @PathParam("stateName") stateName: String,
            @QueryParam("isResolved") isResolved: String?,
            @QueryParam("localizedName") localizedName: String?,
            @QueryParam("description") description: String?,
            @QueryParam("colorIndex") colorIndex: Int?): Response {
        IsLoggedInSecurityConstraint.check()
        assertHasAdminOrCreateProjectPermission()

        val bundle = getBundle(bundleName, true)!!
        // Rejects adding a state whose name is already used in this bundle.
        getStateField(bundle, stateName, false) // Assert that field with the given name does not exist
        val field = XdState {
            this.bundle = bundle
            this.name = stateName
            // Appends the new state after the current last one: with highestOrdinal 4, the new
            // state gets ordinal 5.
            ordinal = bundle.highestOrdinal + 1
        }

        if (isResolved != null) {
            // toBoolean returns true only for "true", ignoring case, so any other text such as
            // "yes" sets the flag to false.
            field.isResolved = isResolved.toBoolean()
        }
        // The description is assigned even when the parameter is absent, so it stays null. The
        // other optional values keep their defaults unless they are given.
        field.description = description
        if (colorIndex != null) {
            field.colorIndex = colorIndex
        }
        if (localizedName != null) {
            field.localizedName = localizedName
        }

        return created(oldRestBundleService.urlOf(bundle))
    }

    // Renames an existing state, updates its localizedName, isResolved, description, color index
    @POST
    @Path("/{bundleName}/{stateName}")
    fun postBundleNameStateName(
            @PathParam("bundleName") bundleName: String,
            @PathParam("stateName") stateName: String,
            @QueryParam("newName") newName: String?,
            @QueryParam("isResolved") isResolved: Boolean?,
            @QueryParam("localizedName") localizedName: String?,
            @QueryParam("description") description: String?,
            @QueryParam("colorIndex") colorIndex: Int?): Response {
        IsLoggedInSecurityConstraint.check()
        assertHasAdminOrCreateProjectPermission()

        val bundle = getBundle(bundleName, true)!!
        val field = getStateField(bundle, stateName, true)!!
        // An empty localizedName is ignored rather than clearing the existing one. A non-empty
        // value on a state that cannot be localized fails with BadRequestException before any
        // other change is made.
        if (localizedName != null) {
            if (!localizedName.isEmpty()) {
                if (!field.canBeLocalized()) {
                    throw BadRequestException("Field is not localized")
                }
                field.localizedName = localizedName
            }
        }

        if (isResolved != null) {
            field.isResolved = isResolved
        }
        if (description != null) {
            field.description = description
        }
        val oldName = field.name
        // A null, empty or unchanged newName keeps the current name. Otherwise the new name must
        // not already belong to another state in the same bundle.
        if (newName != null && !newName.isEmpty() && newName != oldName) {
            getStateField(bundle, newName, false) // Assert that field with new name does not exist
            field.name = newName
        }

        if (colorIndex != null) {
            field.colorIndex = colorIndex
        }

        // Both names are passed to updated, and newName may still be null or equal to oldName at
        // this point.
        return updated(oldRestBundleService.urlOf(bundle), oldName, newName)
    }

    @DELETE
    @Path("/{bundleName}/{fieldName}")
    fun deleteBundleNameFieldName(
            @PathParam("bundleName") bundleName: String,
            @PathParam("fieldName") fieldName: String): Response {
        IsLoggedInSecurityConstraint.check()
        assertHasAdminOrCreateProjectPermission()
        return deleted(getStateField(getBundle(bundleName, true)!!, fieldName, true))
    }

    private fun getBundle(bundleName: String, shouldExist: Boolean): XdStatesBundle? {
        // Matches the name exactly and takes the first hit. assertExist then uses shouldExist to
        // decide whether absence or presence is the error, which is why callers passing true can
        // apply !! to the result.
        val bundle = XdStatesBundle.filter { ctx, b -> ctx.eq(b.name, bundleName) }.firstOrNull()
        assertExist("State field bundle", bundle, bundleName, shouldExist)
        return bundle
    }

    private fun getStateField(bundle: XdStatesBundle, fieldName: String, shouldExist: Boolean): XdState? {
        // Only XdState children of this bundle are searched, so state names are checked per
        // bundle, not across all bundles.
        val field = bundle.children.filterIsInstance(XdState).filter { ctx, f ->
            ctx.eq(f.name, fieldName)
        }.firstOrNull()
        assertExist("State field", field, fieldName, shouldExist)
        return field
    }
}
