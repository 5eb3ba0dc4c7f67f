/*
 * Base entity for an agile board's card color coding, held as a child of XdAgile through
 * colorCoding and extended by the field-based and project-based codings.
 */
package jetbrains.youtrack.agile.persistence.color

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdParent

open class XdCardColorCoding(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdCardColorCoding>("CardColorCoding", LegacyStoreContainer)

    var agile: XdAgile by xdParent(XdAgile::colorCoding)
}
