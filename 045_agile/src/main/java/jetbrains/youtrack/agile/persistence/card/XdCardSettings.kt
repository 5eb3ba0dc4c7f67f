/*
 * Stores an agile board's card field settings as a child of XdAgile that owns zero or more
 * XdCardField children. The settings delete themselves at flush once their fields changed in the
 * transaction and none are left.
 */
package jetbrains.youtrack.agile.persistence.card

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.isEmpty
import kotlinx.dnq.util.hasChanges
import kotlinx.dnq.xdChildren0_N
import kotlinx.dnq.xdParent

open class XdCardSettings(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdCardSettings>("CardSettings", LegacyStoreContainer)

    var parent: XdAgile by xdParent(XdAgile::cardSettings)
    val fields by xdChildren0_N(XdCardField::parent)

    override fun beforeFlush() {
        // Settings without any card fields left are removed
        if (hasChanges(XdCardSettings::fields) && fields.isEmpty()) {
            delete()
        }
    }
}
