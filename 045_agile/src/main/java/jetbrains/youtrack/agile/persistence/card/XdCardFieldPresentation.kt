/*
 * Persistent enum of the two ways a card field can be displayed, LETTER or FULL_NAME. XdCardField
 * holds a required link to one of these values.
 */
package jetbrains.youtrack.agile.persistence.card

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import kotlinx.dnq.XdEnumEntity
import kotlinx.dnq.enum_.XdEnumEntityType

class XdCardFieldPresentation(entity: Entity) : XdEnumEntity(entity) {
    companion object : XdEnumEntityType<XdCardFieldPresentation>("CardFieldPresentation", LegacyStoreContainer) {
        val LETTER by enumField {}
        val FULL_NAME by enumField {}
    }
}
