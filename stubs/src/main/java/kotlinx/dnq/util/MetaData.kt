// Stand-in for the entity store library's model set-up: gives a store the model's metadata and lets each
// entity type create the entities it needs (initEntityType), in one transaction.
@file:JvmName("MetaData")
package kotlinx.dnq.util

import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl
import kotlinx.dnq.XdHierarchyNode
import kotlinx.dnq.XdModel

fun initMetaData(hierarchy: Map<String, XdHierarchyNode>, entityStore: TransientEntityStoreImpl) {
    entityStore.modelMetaData = XdModel.metaData
    entityStore.transactional {
        hierarchy.values.filter { it.entityType.entityStore === entityStore }.forEach { it.entityType.initEntityType() }
    }
}
