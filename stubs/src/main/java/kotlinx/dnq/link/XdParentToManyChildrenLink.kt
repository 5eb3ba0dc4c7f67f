// Stand-in for the entity store library's XdParentToManyChildrenLink: a parent's to-many children link.
package kotlinx.dnq.link

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlin.reflect.KProperty1

class XdParentToManyChildrenLink<R : XdEntity, T : XdEntity>(
    entityType: XdEntityType<T>, oppositeField: KProperty1<T, R?>, dbPropertyName: String?, required: Boolean
) : XdToManyLink<R, T>({ entityType }, dbPropertyName, oppositeField, required, OnDeletePolicy.CASCADE, OnDeletePolicy.CLEAR, isParentEnd = true)
