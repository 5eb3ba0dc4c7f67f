// Stand-in for the entity store library's XdManyChildrenToParentLink: a child's required link to its parent's children.
package kotlinx.dnq.link

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.XdMutableQuery
import kotlin.reflect.KProperty1

class XdManyChildrenToParentLink<R : XdEntity, T : XdEntity>(
    entityType: XdEntityType<T>, oppositeField: KProperty1<T, XdMutableQuery<R>>, dbPropertyName: String?
) : XdToOneRequiredLink<R, T>({ entityType }, dbPropertyName, oppositeField, OnDeletePolicy.CLEAR, OnDeletePolicy.CASCADE, isChildEnd = true)
