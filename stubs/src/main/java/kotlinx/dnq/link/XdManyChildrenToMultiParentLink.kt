// Stand-in for the entity store library's XdManyChildrenToMultiParentLink: one of the optional parent links
// of a child that can belong to parents of several kinds.
package kotlinx.dnq.link

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.XdMutableQuery
import kotlin.reflect.KProperty1

class XdManyChildrenToMultiParentLink<R : XdEntity, T : XdEntity>(
    entityType: XdEntityType<T>, oppositeField: KProperty1<T, XdMutableQuery<R>>, dbPropertyName: String?
) : XdToOneLink<R, T>({ entityType }, dbPropertyName, oppositeField, OnDeletePolicy.CLEAR, OnDeletePolicy.CASCADE, isChildEnd = true)
