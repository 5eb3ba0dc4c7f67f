/*
 * Contract for a nested field selection with paging, search text and ordering. Its defaults are
 * skip 0, top -1, no query and no ordering.
 */
package jetbrains.mps.webr.rpc.rest.json.runtime.fieldQuery

import jetbrains.mps.webr.rpc.rest.json.common.runtime.OrderBy

interface FieldQuery {
    val skip : Int get() = 0
    val top : Int get() = -1
    val query : String? get() = null
    val ordering : List<OrderBy> get() = listOf()

    fun isSelected(fieldName : String, isSelectedByDefault : Boolean) : Boolean

    fun getSubFieldQuery(subFieldName : String) : FieldQuery
}
