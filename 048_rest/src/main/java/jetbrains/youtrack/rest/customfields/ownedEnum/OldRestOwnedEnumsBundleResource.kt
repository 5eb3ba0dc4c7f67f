/*
 * Serves owned-field bundles and the owned fields inside them over REST, so callers can list,
 * read, create, rename, update and delete them. Every handler first requires a logged-in user.
 * Reads by name also check that the bundle is accessible, and writes require admin or
 * create-project permission. Each name lookup goes through getBundle or getOwnedField, whose
 * shouldExist flag lets one query either fetch an existing entity or confirm a name is unused
 * before creating or renaming. Owner logins go through getUser, and responses point at URLs built
 * by oldRestBundleService.
 */
package jetbrains.youtrack.rest.customfields.ownedEnum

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
import jetbrains.charisma.customfields.persistence.fields.XdOwnedField
import jetbrains.charisma.customfields.persistence.fields.XdOwnedFieldBundle
import jetbrains.charisma.rest.IsLoggedInSecurityConstraint
import jetbrains.mps.webr.rpc.rest.filter.runtime.Transactional
import jetbrains.mps.webr.rpc.rest.runtime.Resource
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.persistent.XdUser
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

@Path("/admin/customfield/ownedFieldBundle")
@Produces("application/xml;charset=UTF-8", "application/json;charset=UTF-8")
@Transactional
class OldRestOwnedEnumsBundleResource : Resource {
    @GET
    public fun get(): List<OwnedFieldBundleRef> {
        IsLoggedInSecurityConstraint.check()
        // Bundles failing the READ accessibility check are dropped rather than rejected, so a user
        // who can read none of them gets an empty list.
        return XdOwnedFieldBundle
                .all()
                .asSequence()
                .filter { it.isAccessible(Operation.READ) }
                .map { OwnedFieldBundleRef(it) }
                .toList()
    }

    @GET
    @Path("/{bundleName}")
    public fun getBundleName(@PathParam("bundleName") bundleName: String): OwnedFieldBundleBean {
        IsLoggedInSecurityConstraint.check()
        RequireBundleIsAccessibleSecurityConstraint.check(bundleName)
        return OwnedFieldBundleBean(getBundle(bundleName, true))
    }

    @PUT
    @Consumes("application/xml")
    public fun put(bundleBean: OwnedFieldBundleBean): Response {
        IsLoggedInSecurityConstraint.check()
        assertHasAdminOrCreateProjectPermission()
        // A body without a name throws here, before any lookup or creation.
        val bundleName = bundleBean.name!!
        // Called with false only to confirm no bundle already has this name; the result is
        // ignored.
        getBundle(bundleName, false)
        val bundle = XdOwnedFieldBundle.new { this.name = bundleName }
        // Ordinals follow the order of the submitted list, so the third value gets ordinal 2. A
        // missing colorIndex becomes 0, and a missing owner leaves the field unowned through
        // getUser's null path.
        bundleBean.ownedField?.forEachIndexed { index, it ->
            XdOwnedField.new {
                this.name = it.value!!
                this.bundle = bundle
                this.description = it.description
                this.colorIndex = it.colorIndex ?: 0
                this.owner = getUser(it.owner)
                this.ordinal = index
            }
        }
        return created(oldRestBundleService.urlOf(bundle))
    }

    @POST
    @Path("/{bundleName}")
    public fun postBundleName(@PathParam("bundleName") bundleName: String, @QueryParam("newName") newName: String?): Response {
        IsLoggedInSecurityConstraint.check()
        assertHasAdminOrCreateProjectPermission()
        // The bundle lookup runs before newName is checked, so an unknown bundle is reported even
        // when newName is also missing.
        val ownedFieldBundle = getBundle(bundleName, true)!!
        "newName".isRequired(newName)
        val oldName = ownedFieldBundle.name
        // Renaming to the current name skips the uniqueness lookup, which would otherwise find
        // this same bundle.
        if (newName != oldName) {
            getBundle(newName!!, false)
            ownedFieldBundle.name = newName
        }
        return created(oldRestBundleService.urlOf(ownedFieldBundle))
    }

    @DELETE
    @Path("/{bundleName}")
    public fun deleteBundleName(@PathParam("bundleName") bundleName: String): Response {
        IsLoggedInSecurityConstraint.check()
        assertHasAdminOrCreateProjectPermission()
        return deleted(getBundle(bundleName, true))
    }

    @GET
    @Path("/{bundleName}/{fieldName}")
    public fun getBundleNameFieldName(@PathParam("bundleName") bundleName: String, @PathParam("fieldName") fieldName: String): OwnedFieldBean {
        IsLoggedInSecurityConstraint.check()
        RequireBundleIsAccessibleSecurityConstraint.check(bundleName)
        val bundle = getBundle(bundleName, true)!!
        val ownedField = getOwnedField(bundle, fieldName, true)!!
        return OwnedFieldBean(ownedField)
    }

    @PUT
    @Path("/{bundleName}/{fieldName}")
    public fun putBundleNameFieldName(@PathParam("bundleName") bundleName: String, @PathParam("fieldName") fieldName: String, @QueryParam("description") description: String?, @QueryParam("colorIndex") colorIndex: Int?, @QueryParam("login") login: String?): Response {
        IsLoggedInSecurityConstraint.check()
        assertHasAdminOrCreateProjectPermission()
        val bundle = getBundle(bundleName, true)!!
        // Confirms the field name is free within this bundle before the field is created.
        getOwnedField(bundle, fieldName, false)
        val field = XdOwnedField.new {
            this.bundle = bundle
            this.name = fieldName
            // New fields go after the existing ones: if the highest ordinal is 4, this field gets
            // 5.
            this.ordinal = bundle.highestOrdinal + 1
        }
        if (login != null) {
            field.owner = getUser(login)
        }
        // Assigned even when absent, so a field created without a description has null.
        field.description = description
        if (colorIndex != null) {
            field.colorIndex = colorIndex
        }
        return created(oldRestBundleService.urlOf(bundle))
    }

    @POST
    @Path("/{bundleName}/{fieldName}")
    public fun postBundleNameFieldName(@PathParam("bundleName") bundleName: String, @PathParam("fieldName") fieldName: String, @QueryParam("newName") newName: String?, @QueryParam("description") description: String?, @QueryParam("colorIndex") colorIndex: Int?, @QueryParam("newOwner") newOwner: String?): Response {
        IsLoggedInSecurityConstraint.check()
        assertHasAdminOrCreateProjectPermission()
        val bundle = getBundle(bundleName, true)!!
        val field = getOwnedField(bundle, fieldName, true)!!
        if (newOwner != null) {
            field.owner = getUser(newOwner)
        }
        val oldName = field.name
        // A null or empty newName keeps the current name; otherwise the new name must be unused in
        // this bundle.
        if (!(newName.isNullOrEmpty()) && oldName != newName) {
            getOwnedField(bundle, newName, false)
            field.name = newName
        }
        if (description != null) {
            field.description = description
        }
        if (colorIndex != null) {
            field.colorIndex = colorIndex
        }
        // newName is passed as received, so it may be null or empty when no rename happened.
        return updated(oldRestBundleService.urlOf(bundle), oldName, newName)
    }

    @DELETE
    @Path("/{bundleName}/{fieldName}")
    public fun deleteBundleNameFieldName(@PathParam("bundleName") bundleName: String, @PathParam("fieldName") fieldName: String): Response {
        IsLoggedInSecurityConstraint.check()
        assertHasAdminOrCreateProjectPermission()
        val bundle = getBundle(bundleName, true)!!
        // Only the named field is removed; the bundle and its other fields stay.
        return deleted(getOwnedField(bundle, fieldName, true))
    }

    /**
     * Matches the first bundle whose name equals bundleName, then passes the shouldExist flag to
     * assertExist. True expects the bundle to be found, and false expects the name to be free.
     */
    private fun getBundle(bundleName: String, shouldExist: Boolean): XdOwnedFieldBundle? {
        val bundle = XdOwnedFieldBundle.filter { it.name eq bundleName }.firstOrNull()
        assertExist("Owned field bundle", bundle, bundleName, shouldExist)
        return bundle
    }

    /**
     * A null login yields null with no lookup, which callers use to leave or set no owner. A
     * non-null login must match a user.
     */
    private fun getUser(name: String?): XdUser? {
        if (name == null) {
            return null
        } else {
            val user = XdUser.findUser(name)
            assertExist("Field owner", user, name, true)
            return user!!
        }
    }

    private fun getOwnedField(bundle: XdOwnedFieldBundle, fieldName: String, shouldExist: Boolean): XdOwnedField? {
        // Only XdOwnedField children of this bundle are searched, so the same field name in
        // another bundle does not count as taken.
        val ownedField = bundle.children.filterIsInstance(XdOwnedField).filter { it.name eq fieldName }.firstOrNull()
        assertExist("Owned field", ownedField, fieldName, shouldExist)
        return ownedField
    }
}
