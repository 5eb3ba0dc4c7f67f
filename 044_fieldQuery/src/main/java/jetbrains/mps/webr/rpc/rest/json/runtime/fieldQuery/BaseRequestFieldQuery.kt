/*
 * Reads paging, search text, field selection and sort order from servlet request parameters whose
 * names the subclass supplies. All of them are parsed once, during construction, into read-only
 * properties. Nested selections are reached through getSubFieldQuery, which wraps the matching
 * child of the parsed fields tree in a ChildFieldQuery that starts from skip 0 and top -1. Bad
 * skip or top values fall back to defaults without error, while a bad fields or orderBy expression
 * throws from the constructor.
 */
package jetbrains.mps.webr.rpc.rest.json.runtime.fieldQuery

import javax.servlet.http.HttpServletRequest

import jetbrains.gap.fields.query.FieldNode
import jetbrains.gap.fields.query.FieldsQuery
import jetbrains.gap.sort.query.SortQuery

abstract class BaseRequestFieldQuery(
        request : HttpServletRequest,
        defaultTop : Int,
        fieldsQPN : String,
        orderByQPN : String,
        skipQPN : String,
        topQPN : String,
        queryQPN : String
) : FieldQuery {
    /**
     * An absent or non-numeric value gives 0. Negative numbers pass through unchanged, so "-5"
     * yields -5.
     */
    override val skip : Int = parseInt(request.getParameter(skipQPN), 0)
    override val top : Int = parseInt(request.getParameter(topQPN), defaultTop)
    override val query : String? = request.getParameter(queryQPN)

    /**
     * Initialised before ordering, so a bad fields expression throws before orderBy is read.
     */
    val rootFieldNode : FieldNode = parseFieldsExpression(request.getParameter(fieldsQPN))
    override val ordering : List<jetbrains.mps.webr.rpc.rest.json.common.runtime.OrderBy> = parseOrderBy(request.getParameter(orderByQPN))

    override fun isSelected(fieldName: String, isSelectedByDefault: Boolean): Boolean {
        // isSelectedByDefault is ignored here, so an empty root selection selects every field.
        // ChildFieldQuery instead honours the flag when its node is empty.
        return rootFieldNode.fields.isEmpty() || rootFieldNode.fields.containsKey(fieldName)
    }

    override fun getSubFieldQuery(subFieldName: String) : FieldQuery {
        return ChildFieldQuery(rootFieldNode.getSubFieldQuery(subFieldName))
    }

    companion object {
        private fun parseInt(parameter : String?, defaultValue : Int) : Int{
            return try {
                // Only NumberFormatException is caught, which covers both non-digits and values
                // outside the Int range.
                parameter?.let( { it -> Integer.parseInt(it)} )  ?: defaultValue
            } catch (e : NumberFormatException) {
                defaultValue
            }
        }

        @Throws(FieldsExpressionParseException::class)
        fun parseFieldsExpression(fieldsExpression : String?) : FieldNode {
            // Null and "" both give an empty root node, which means no explicit selection. The
            // value is not trimmed, so a whitespace-only expression still reaches the parser.
            return if (fieldsExpression != null && fieldsExpression.length > 0)
                try {
                    FieldsQuery.parse(fieldsExpression).rootNode
                } catch (e : Exception) {
                    throw FieldsExpressionParseException("Can't parse fields expression " + fieldsExpression, e)
                }
            else {
                FieldNode(mapOf())
            }
        }

        @Throws(OrderByParseException::class)
        fun parseOrderBy(orderByExpression: String?) : List<jetbrains.mps.webr.rpc.rest.json.common.runtime.OrderBy> {
            // Trimmed so that a whitespace-only orderBy counts as absent and yields an empty list.
            val orderBy = orderByExpression?.trim()
            return if (orderBy != null && orderBy.length > 0) {
                val query = try {
                    SortQuery.parse(orderBy)
                } catch (e : Exception) {
                    throw OrderByParseException("Can't parse orderBy " + orderBy, e)
                }
                // Each parsed pair of field name and sort order becomes one common OrderBy,
                // keeping the order of the expression.
                query.orderBy.map {
                    jetbrains.mps.webr.rpc.rest.json.common.runtime.OrderBy(it.first, when(it.second) {
                        jetbrains.gap.sort.query.SortOrder.ASCENDING -> jetbrains.mps.webr.rpc.rest.json.common.runtime.SortOrder.ASCENDING
                        jetbrains.gap.sort.query.SortOrder.DESCENDING -> jetbrains.mps.webr.rpc.rest.json.common.runtime.SortOrder.DESCENDING
                        jetbrains.gap.sort.query.SortOrder.DEFAULT -> jetbrains.mps.webr.rpc.rest.json.common.runtime.SortOrder.DEFAULT
                    })
                }
            }
            else {
                listOf()
            }
        }
    }
}
