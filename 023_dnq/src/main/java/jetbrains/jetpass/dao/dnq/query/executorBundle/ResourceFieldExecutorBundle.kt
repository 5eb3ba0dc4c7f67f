/*
 * Configures the query support for XdResource: which fields are primary and identity fields, which
 * properties sort results, and which named filters are available, each with its description. All
 * of this is registered in the init block when Spring creates the component.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.exodus.query.PropertyEqual
import jetbrains.jetpass.dao.dnq.query.value.QValue
import jetbrains.jetpass.userManagement.persistence.dnq.XdProject
import jetbrains.jetpass.userManagement.persistence.dnq.XdResource
import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import kotlinx.dnq.query.query as dnqQuery
import org.springframework.stereotype.Component

@Component
class ResourceFieldExecutorBundle : XdFieldExecutorBundle<XdResource>(XdResource) {
    init {
        primaryFields.addAll(listOf("name", "type"))
        // The name field is listed as both a primary and an identity field.
        identityFields.addAll(listOf("id", "key", "name"))

        sort(XdResource::key)
        sort(XdResource::name)
        sort(XdResource::type)
        // Service and project are links, so sorting uses the linked entity's name.
        sort(XdResource::service, XdService::name)
        sort(XdResource::project, XdProject::name)

        queryUUID(XdResource, "Resource")
        queryPropertyEquals(XdResource::key, QValue.resourceKey, "Resources with the given key")
        queryPropertyEquals(XdResource::name, QValue.resourceName, "Resources with the given name")
        queryPropertyEquals(XdResource::type, QValue.resourceType, "Resources of the given type")
        queryHasProperty(XdResource::type, "Resources with some type")
        // This filter is built by hand: it matches every resource whose raw homeUrl property
        // equals the given value.
        query("homeUrl", QValue.value, "Resource with the given home URL") { value ->
            XdResource.all().dnqQuery(PropertyEqual("homeUrl", value))
        }
        queryHasProperty(XdResource::homeUrl, "Resources with some homeURL")
        queryLinkEquals(XdResource::service, QValue.service, "Resources provided by the given service")
        queryLinkEquals(XdResource::project, QValue.project, "Resources in the given project")
    }
}
