/*
 * Colors cards by the values of one custom field, named by the required prototype link. At flush
 * it rejects any prototype whose type is not a BundleFieldType.
 */
package jetbrains.youtrack.agile.persistence.color

import jetbrains.charisma.customfields.complex.common.BundleFieldType
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.agile.Localization
import jetbrains.youtrack.agile.persistence.constrainsValidationException
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdLink1

open class XdFieldBasedColorCoding(entity: Entity) : XdCardColorCoding(entity) {
    companion object : XdNaturalEntityType<XdFieldBasedColorCoding>("FieldBasedColorCoding", LegacyStoreContainer)

    var prototype: XdCustomFieldPrototype by xdLink1(XdCustomFieldPrototype)

    override fun beforeFlush() {
        // Only bundle-based fields can be used for color coding
        if (prototype.type !is BundleFieldType) {
            // The exception carries a localized validation message and stops the flush.
            throw constrainsValidationException(Localization.badColorCodingFieldType())
        }
    }
}
