package jetbrains.gap.fields.query

/**
 * One level of a fields expression: the fields selected under it (empty means none were named)
 * and the paging given for it, null where the expression gives none.
 */
class FieldNode @JvmOverloads constructor(
        val fields: Map<String, FieldNode>,
        val skip: Int? = null,
        val top: Int? = null
) {
    /**
     * A field that was not named gets an empty node.
     */
    fun getSubFieldQuery(name: String): FieldNode = fields[name] ?: FieldNode(mapOf())
}
