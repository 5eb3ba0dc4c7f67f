package jetbrains.mps.webr.rpc.rest.json.runtime.fieldQuery

import jetbrains.gap.fields.query.FieldNode
import jetbrains.mps.webr.rpc.rest.json.common.runtime.OrderBy

/**
 * Nested queries never carry a text query or ordering; only the paging comes from the node or the
 * constructor.
 */
class ChildFieldQuery(
        val node : FieldNode,
        private val _skip : Int = 0, // used when the node defines no skip of its own
        private val _top : Int = -1  // used when the node defines no top of its own
) : FieldQuery {
    override val skip : Int get() = node.skip ?: _skip

    override val top : Int get() = node.top ?: _top

    override val query : String? get() = null

    override val ordering : List<OrderBy> get() = listOf()

    override fun isSelected(fieldName: String, isSelectedByDefault: Boolean): Boolean {
        // Unlike the root, an empty field list here selects only fields marked as selected by
        // default.
        return (node.fields.isEmpty() && isSelectedByDefault) || node.fields.containsKey(fieldName)
    }

    override fun getSubFieldQuery(subFieldName: String): FieldQuery {
        return ChildFieldQuery(node.getSubFieldQuery(subFieldName))
    }
}
