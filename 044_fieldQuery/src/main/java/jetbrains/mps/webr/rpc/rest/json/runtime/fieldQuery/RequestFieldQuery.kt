/*
 * Fixes the request parameter names for BaseRequestFieldQuery and lets chosen nested fields
 * inherit the request's paging. For a sub-field listed in pagePropagatedFields, the child query
 * falls back to the request's skip and top when its own node defines none. Other sub-fields get
 * ChildFieldQuery's defaults of 0 and -1.
 */
package jetbrains.mps.webr.rpc.rest.json.runtime.fieldQuery

import javax.servlet.http.HttpServletRequest

class RequestFieldQuery @JvmOverloads constructor(
        request: HttpServletRequest,
        defaultTop: Int = -1,
        val pagePropagatedFields : Set<String> = setOf()
) : BaseRequestFieldQuery(request, defaultTop, FIELDS_PARAM, ORDER_BY_PARAM, SKIP_QUERY_PARAM, TOP_QUERY_PARAM, QUERY_QUERY_PARAM) {
    companion object {
        const val FIELDS_PARAM = "fields"
        const val ORDER_BY_PARAM = "orderBy"
        /**
         * The dollar sign is escaped so the names are the literal "$skip" and "$top" rather than
         * string templates.
         */
        const val SKIP_QUERY_PARAM = "\$skip"
        const val TOP_QUERY_PARAM = "\$top"
        const val TOTAL_FIELD_NAME = "total"
        const val QUERY_QUERY_PARAM = "query"
    }

    override fun getSubFieldQuery(subFieldName : String) : FieldQuery {
        return if (pagePropagatedFields.contains(subFieldName))
            ChildFieldQuery(rootFieldNode.getSubFieldQuery(subFieldName), skip, top)
        else
            super.getSubFieldQuery(subFieldName)
    }
}
