/*
 * Stores optional min and max bounds as a child entity of one agile column, persisted under the
 * type name "WIPLimit".
 */
package jetbrains.youtrack.agile.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdNullableIntProp
import kotlinx.dnq.xdParent

class XdWipLimit(entity: Entity): XdEntity(entity) {

    var column : XdAgileColumn by xdParent(XdAgileColumn::wipLimit)
    var min : Int? by xdNullableIntProp()
    var max : Int? by xdNullableIntProp()

    companion object: XdNaturalEntityType<XdWipLimit>("WIPLimit", LegacyStoreContainer) {
        fun findOrCreate(column: XdAgileColumn): XdWipLimit {
            // Returns the column's existing limit if one is set; otherwise creates one linked
            // through the parent property.
            return column.wipLimit ?: XdWipLimit.new { this.column = column }
        }
    }
}
