/*
 * Exposes enum bundles and their values over REST at the admin bundle path, producing XML or JSON.
 * Reads require a logged-in user, and single-bundle reads also check access to that bundle; every
 * write requires admin or create-project permission. Each handler finds bundles by exact name
 * through getBundle and values through getField, passing shouldExist true when the item must be
 * present and false before creating or renaming. Changes are reported through the created, updated
 * and deleted helpers, and the class runs under the Transactional filter.
 */
package jetbrains.youtrack.rest.customfields.enumeration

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
import jetbrains.charisma.customfields.persistence.fields.XdEnumField
import jetbrains.charisma.customfields.persistence.fields.XdEnumFieldsBundle
import jetbrains.charisma.rest.IsLoggedInSecurityConstraint
import jetbrains.mps.webr.rpc.rest.filter.runtime.Transactional
import jetbrains.mps.webr.rpc.rest.provider.exception.BadRequestException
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
import kotlinx.dnq.query.firstOrNull

import webr.framework.url.UrlUtil

@Path(value = "/admin/customfield/bundle")
@Produces(value = arrayOf("application/xml;charset=UTF-8", "application/json;charset=UTF-8"))
@Transactional
class OldRestEnumsBundleResource : Resource {

    @GET
    fun get(): List<EnumFieldBundleRef> {
        IsLoggedInSecurityConstraint.check()
        // Only login is checked here, unlike the single-bundle read, and every bundle is returned
        // as a lightweight reference.
        return XdEnumFieldsBundle.all().asSequence().map { EnumFieldBundleRef(it) }.toList()
    }

    @GET
    @Path(value = "/{bundleName}")
    fun getBundleName(@PathParam(value = "bundleName") bundleName: String): EnumFieldBundleBean {
        IsLoggedInSecurityConstraint.check()
        RequireBundleIsAccessibleSecurityConstraint.check(bundleName)
        return EnumFieldBundleBean(getBundle(bundleName, true))
    }

    @PUT
    @Consumes(value = arrayOf("application/xml"))
    fun put(bundle: EnumFieldBundleBean): Response {
        IsLoggedInSecurityConstraint.check()
        assertHasAdminOrCreateProjectPermission()

        // The bundle name is mandatory; a null name throws from the !! before any lookup or write.
        val bundleName = bundle.name!!
        // Passing false makes the lookup a uniqueness check, so it runs before the new bundle is
        // created.
        getBundle(bundleName, false);
        val enumBundle = XdEnumFieldsBundle.new { name = bundleName }
        // Ordinals follow list position: values [A, B, C] get ordinals 0, 1 and 2. A missing
        // colorIndex becomes 0, and a null value list creates an empty bundle.
        bundle.value?.forEachIndexed { index, buildBean ->
            XdEnumField.new {
                name = buildBean.value!!
                this.bundle = enumBundle
                description = buildBean.description
                colorIndex = buildBean.colorIndex ?: 0
                ordinal = index
            }
        }
        return created(oldRestBundleService.urlOf(enumBundle))
    }

    @POST
    @Path(value = "/{bundleName}")
    fun postBundleName(
        @PathParam(value = "bundleName") bundleName: String,
        @QueryParam(value = "newName") newName: String?
    ): Response {
        IsLoggedInSecurityConstraint.check()
        assertHasAdminOrCreateProjectPermission()

        // The bundle must exist before newName is validated, so an unknown bundle is reported
        // first.
        val bundle2 = getBundle(bundleName, true)!!;
        "newName".isRequired(newName)

        val oldName = bundle2.name
        // The uniqueness check runs only on a real rename; checking an unchanged name would find
        // this same bundle.
        if (newName != oldName) {
            getBundle(newName!!, false);
            bundle2.name = newName
        }
        return updated(oldRestBundleService.urlOf(bundle2), oldName, newName);
    }

    @DELETE
    @Path(value = "/{bundleName}")
    fun deleteBundleName(@PathParam(value = "bundleName") bundleName: String): Response {
        IsLoggedInSecurityConstraint.check()
        assertHasAdminOrCreateProjectPermission()
        // getBundle has already required the bundle, so deleted receives the instance that was
        // found.
        return deleted(getBundle(bundleName, true));
    }

    @GET
    @Path(value = "/{bundleName}/{fieldValue}")
    fun getBundleNameFieldValue(
        @PathParam(value = "bundleName") bundleName: String,
        @PathParam(value = "fieldValue") fieldValue: String
    ): EnumFieldBean {
        IsLoggedInSecurityConstraint.check()
        RequireBundleIsAccessibleSecurityConstraint.check(bundleName)
        // Both lookups pass true, so the bundle and the value inside it must already exist.
        return EnumFieldBean(getField(getBundle(bundleName, true)!!, fieldValue, true)!!)
    }

    @PUT
    @Path(value = "/{bundleName}/{fieldValue}")
    @Consumes(value = arrayOf("application/xml", "text/plain"))
    fun putBundleNameFieldValue(
        @PathParam(value = "bundleName") bundleName: String,
        @PathParam(value = "fieldValue") fieldValue: String,
        @QueryParam(value = "description") description: String?,
        @QueryParam(value = "colorIndex") colorIndex: Int?
    ): Response {
        IsLoggedInSecurityConstraint.check()
        assertHasAdminOrCreateProjectPermission()

        val bundle2 = getBundle(bundleName, true)!!
        // The new value name must not already exist in this bundle; names in other bundles do not
        // conflict.
        getField(bundle2, fieldValue, false);
        val field2 = XdEnumField.new {
            this.name = fieldValue
            this.bundle = bundle2
            this.description = description
            this.colorIndex = colorIndex ?: 0
        }
        return created(getUrl(field2))
    }

    @POST
    @Path(value = "/{bundleName}/{fieldValue}")
    fun postBundleNameFieldValue(
        @PathParam(value = "bundleName") bundleName: String,
        @PathParam(value = "fieldValue") fieldValue: String,
        @QueryParam(value = "newValue") newValue: String?,
        @QueryParam(value = "description")  description: String?,
        @QueryParam(value = "localizedName")  localizedName: String?,
        @QueryParam(value = "colorIndex") colorIndex: Int?
    ): Response {
        IsLoggedInSecurityConstraint.check()
        assertHasAdminOrCreateProjectPermission()

        val bundle2 = getBundle(bundleName, true)!!
        val field2 = getField(bundle2, fieldValue, true)!!
        // An empty localizedName is ignored like an absent one; a non-empty one is rejected with a
        // bad request when the value cannot be localized.
        if (localizedName != null && localizedName.length > 0) {
            if (!field2.canBeLocalized()) {
                throw BadRequestException("Field can't be localized")
            }
            field2.localizedName = localizedName
        }

        // Only supplied parameters change the value; a null description or colorIndex leaves the
        // stored one as it is.
        if (description != null) {
            field2.description = description
        }
        if (colorIndex != null) {
            field2.colorIndex = colorIndex
        }

        val oldValue = field2.name
        // The rename needs a non-empty name that differs from the current one, and that name must
        // be free within this bundle.
        if (newValue != null && newValue.length > 0 && newValue != oldValue) {
            getField(bundle2, newValue, false)
            field2.name = newValue
        }

        return updated(getUrl(field2), oldValue, newValue)
    }

    @DELETE
    @Path(value = "/{bundleName}/{fieldValue}")
    fun deleteBundleNameFieldValue(
        @PathParam(value = "bundleName") bundleName: String,
        @PathParam(value = "fieldValue") fieldValue: String
    ): Response {
        IsLoggedInSecurityConstraint.check()
        assertHasAdminOrCreateProjectPermission()
        val bundle1 = getBundle(bundleName, true)!!
        return deleted(getField(bundle1, fieldValue, true));
    }

    private fun getBundle(bundleName: String, shouldExist: Boolean): XdEnumFieldsBundle? {
        // The match is on the exact name; with no match, firstOrNull gives null.
        val bundle1 = XdEnumFieldsBundle.filter { it.name eq bundleName }.firstOrNull()
        // Callers pass true where the bundle must exist and false where the name must still be
        // free.
        assertExist("Enum bundle", bundle1, bundleName, shouldExist)
        return bundle1
    }

    private fun getField(bundle: XdEnumFieldsBundle, fieldValue: String, shouldExist: Boolean): XdEnumField? {
        // Only this bundle's children are searched, so the same value name may exist in other
        // bundles.
        val field1 = bundle.children.filter { it.name eq fieldValue }.firstOrNull()
        assertExist("Enum bundle value", field1, fieldValue, shouldExist)
        // The cast narrows the child found by the query to XdEnumField; a null result stays null.
        return field1 as XdEnumField?
    }

    private fun getUrl(field: XdEnumField): UrlUtil.Url {
        // Produces admin/customfield/bundle/{bundle}/{value}. For example, value "Major" in bundle
        // "Priority" gives .../admin/customfield/bundle/Priority/Major. The field must be linked
        // to a bundle for the !! to pass.
        return UrlUtil.getRestPathUri(*arrayOf("admin", "customfield", "bundle"))
            .addPathElements(
                *arrayOf(
                    field.bundle!!.name,
                    field.name
                )
            )
            .addQueryParameters()
    }

}
