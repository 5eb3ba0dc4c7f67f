// Stand-in for the entity store library's XdHierarchyNode: an entity type in the model's type tree, with
// the properties and links its class declares.
package kotlinx.dnq

import kotlinx.dnq.simple.XdPropertyMeta

class XdHierarchyNode(val entityType: XdEntityType<*>, val parentNode: XdHierarchyNode?) {
    val children = ArrayList<XdHierarchyNode>()
    val entityClass: Class<out XdEntity> get() = entityType.enclosingEntityClass
    /** The properties and links the class itself declares, by Kotlin property name. */
    val ownProperties: Map<String, XdPropertyMeta> get() = XdModel.declaredProperties(entityClass)
}
