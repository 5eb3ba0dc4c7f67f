// Stand-in for the entity store library's entity helpers: wrapping a raw entity into its typed class and
// the current session of a store.
@file:JvmName("Entities")
package kotlinx.dnq

import jetbrains.exodus.database.TransientEntityStore
import jetbrains.exodus.database.TransientStoreSession
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.PersistentEntity
import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl

/** The typed wrapper of the entity, of the class registered for its type; a raw entity of a store that has
 *  a session on this thread is seen through that session. */
fun <T : XdEntity> Entity.toXd(): T {
    if (this is PersistentEntity) {
        val session = TransientEntityStoreImpl.allStores.firstNotNullOfOrNull { s -> s.threadSession?.takeIf { it.persistentTransaction.store === store } }
        if (session != null) return XdModel.wrap(session.newEntity(this))
    }
    return XdModel.wrap(this)
}

val Entity.wrapper: XdEntity get() = toXd()

val TransientEntityStore.session: TransientStoreSession
    get() = threadSession ?: throw IllegalStateException("There's no current session")
