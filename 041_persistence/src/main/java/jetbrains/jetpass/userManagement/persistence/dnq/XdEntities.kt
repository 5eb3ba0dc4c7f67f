package jetbrains.jetpass.userManagement.persistence.dnq

import kotlinx.dnq.XdEntity

/** The entity's id in the store, as "typeId-localId". */
fun XdEntity.getPersistentID(): String = entity.id.toString()
