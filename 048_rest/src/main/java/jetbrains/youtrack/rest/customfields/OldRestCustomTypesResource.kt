/*
 * Serves read-only REST views of custom field types. A GET on the collection returns a reference
 * for each type whose isHidden is false. A GET with a type name returns a full bean for the first
 * type whose name matches exactly. Both handlers run the logged-in check before reading anything.
 */
package jetbrains.youtrack.rest.customfields

import javax.ws.rs.GET
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces

import jetbrains.charisma.customfields.plugin.customFieldTypesManager
import jetbrains.charisma.rest.IsLoggedInSecurityConstraint
import jetbrains.mps.webr.rpc.rest.filter.runtime.Transactional
import jetbrains.mps.webr.rpc.rest.runtime.Resource
import jetbrains.youtrack.rest.assertExist

import webr.framework.url.UrlUtil

@Path("/admin/customfield/type")
@Produces("application/xml;charset=UTF-8", "application/json;charset=UTF-8")
@Transactional
class OldRestCustomTypesResource : Resource {
    companion object {
        /**
         * Appends name as one more path element under admin/customfield/type, so "string" becomes
         * admin/customfield/type/string.
         */
        fun urlOf(name: String): UrlUtil.Url {
            val restPathUri = UrlUtil.getRestPathUri("admin", "customfield", "type")
            return restPathUri.addPathElements(name).addQueryParameters()
        }
    }

    @GET
    fun get(): List<CustomFieldTypeRef> {
        IsLoggedInSecurityConstraint.check()
        return customFieldTypesManager.fieldTypes.asSequence().filter { !it.isHidden }.map { CustomFieldTypeRef(it) }.toList()
    }

    @GET
    @Path("/{typeName}")
    fun getTypeName(@PathParam("typeName") typeName: String): CustomFieldTypeBean {
        IsLoggedInSecurityConstraint.check()
        // The lookup scans every type, hidden ones included, so a hidden type can still be fetched
        // by name even though the listing leaves it out.
        val type = customFieldTypesManager.fieldTypes.firstOrNull { it.name == typeName }
        assertExist("Custom field type", type, typeName, true)
        return CustomFieldTypeBean(type!!)
    }
}
