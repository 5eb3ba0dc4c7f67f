package jetbrains.jetpass.userManagement.persistence

import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl
import jetbrains.jetpass.dnq.SpringStoreContainer
import kotlinx.dnq.XdModel
import kotlinx.dnq.util.initMetaData

/** Gives the hub's entity store the model of the hub's entity types, and makes the entities each type starts with. */
fun initXodusMetaData() {
    // Only types whose store container is SpringStoreContainer go in; types kept in other stores
    // stay out of this store's model.
    initMetaData(XdModel.hierarchy.filterValues { it.entityType.storeContainer === SpringStoreContainer }, SpringStoreContainer.store as TransientEntityStoreImpl)
}
