package jetbrains.charisma.keyword

import jetbrains.charisma.customfields.complex.common.parser.CategorizedCustomField
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.toXd

/** The search fields of the custom fields. */
class CategorizedFieldService {
    /** The search field of the custom field prototype; null for an entity that is not one. */
    fun findCategorizedField(prototype: Entity): CategorizedCustomField? =
            if (prototype.type == XdCustomFieldPrototype.entityType) CategorizedCustomField(prototype.toXd()) else null
}

/**
 * One shared service. An entity that is not a prototype gives null, which `FilterField.baseField`
 * turns into an `IllegalStateException`.
 */
val categorizedFieldService = CategorizedFieldService()
