package jetbrains.charisma.ring

import jetbrains.exodus.entitystore.Entity

/**
 * The ids that users and groups have in the hub. The tracker keeps them on its own entities once
 * the hub has told them; an entity the hub does not know yet has none.
 */
class RingDataStore {
    /**
     * This is null while the hub has not yet given the user an id.
     */
    fun getUserRingId(user: Entity): String? = user.getProperty(RING_ID) as String?

    fun getGroupRingId(group: Entity): String? = group.getProperty(RING_ID) as String?

    fun setRingId(entity: Entity, ringId: String) {
        entity.setProperty(RING_ID, ringId)
    }

    companion object {
        /**
         * Users and groups both keep their id under this one property name.
         */
        const val RING_ID = "ringId"
    }
}

val ringDataStore = RingDataStore()
