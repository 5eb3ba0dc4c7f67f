package jetbrains.jetpass.userManagement.persistence.event.change

import kotlinx.dnq.XdEntityType

/** The id the store gives the entity type. */
internal val XdEntityType<*>.entityTypeId: Int
    get() = entityStore.persistentStore.getEntityTypeId(entityType)
