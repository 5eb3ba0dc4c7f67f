/*
 * Identifies an entity within a recorded change by type id, local id and optional display text.
 * Both lookups need a current database session.
 */
package jetbrains.jetpass.userManagement.persistence.event.change

import java.io.Serializable
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId
import jetbrains.exodus.entitystore.EntityRemovedInDatabaseException
import jetbrains.exodus.entitystore.PersistentEntityId
import jetbrains.exodus.entitystore.PersistentStoreTransaction
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import org.apache.commons.lang.StringUtils

abstract class Data(
  val presentation: String?,
  val typeId: Int,
  val entityId: EntityId
) : Serializable {
  /**
   * When the stored type differs from the id's own type, the local id is folded to a negative
   * number, so localId 0 gives -1 and 10 gives -11, and it cannot clash with a real id.
   */
  val localId = if (typeId == entityId.typeId) entityId.localId else -1 - entityId.localId

  val fullId get() = "$typeId:$localId"

  val entityType: String
    get() = with(DnqUtils.getCurrentPersistentSession() as PersistentStoreTransaction) {
      store.getEntityType(this, typeId)
    }

  /**
   * Negative ids and entities removed since then both yield null.
   */
  val target: Entity?
    get() =
      if (localId < 0) {
        null
      } else {
        try {
          DnqUtils.getCurrentTransientSession().getEntity(PersistentEntityId(typeId, localId))
        } catch (e: EntityRemovedInDatabaseException) {
          null
        }
      }

  override fun toString() = print(StringBuilder(), 0).toString()

  open fun <A : Appendable> print(appendable: A, indent: Int): A =
    appendable.apply {
      append("${StringUtils.repeat("\t", indent)}$typeId-$localId")
      if (!presentation.isNullOrEmpty()) {
        append("($presentation)")
      }
    }

  companion object {
    private const val serialVersionUID = 42L
  }
}
