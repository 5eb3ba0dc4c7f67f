package jetbrains.jetpass.userManagement.persistence.event.change

import jetbrains.exodus.entitystore.EntityId

/** An entity a link pointed to, as recorded in a link change. */
open class EntityData(presentation: String?, typeId: Int, entityId: EntityId) : Data(presentation, typeId, entityId) {
    companion object {
        /**
         * A fixed value, so stored serialized changes still deserialize after this class is
         * rebuilt.
         */
        private const val serialVersionUID = 42L
    }
}

/** An entity with a uuid, recorded with its uuid, so it is known after it is gone. */
class IdEntityData(val id: String, presentation: String?, typeId: Int, entityId: EntityId) : EntityData(presentation, typeId, entityId) {
    companion object {
        private const val serialVersionUID = 42L
    }
}
