/*
 * Exercises RequestFieldQuery against a fake servlet request that answers only getParameter from a
 * map. It checks paging, the query text, nested field selection, page propagation, orderBy parsing
 * and how malformed input is refused.
 */
package jetbrains.mps.webr.rpc.rest.json.runtime.fieldQuery

import java.lang.reflect.Proxy
import javax.servlet.http.HttpServletRequest
import jetbrains.mps.webr.rpc.rest.json.common.runtime.OrderBy
import jetbrains.mps.webr.rpc.rest.json.common.runtime.SortOrder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class RequestFieldQueryTest {
    private fun request(vararg parameters: Pair<String, String>): HttpServletRequest {
        val map = mapOf(*parameters)
        // A dynamic proxy: a missing parameter reads as null, and any other request method throws,
        // failing the test.
        return Proxy.newProxyInstance(javaClass.classLoader, arrayOf(HttpServletRequest::class.java)) { _, method, args ->
            if (method.name == "getParameter") map[args[0]] else throw UnsupportedOperationException(method.name)
        } as HttpServletRequest
    }

    @Test
    fun `reads paging, query, fields and ordering from the request`() {
        // 42 is the top used when $top is absent, as the empty-request test shows; roles is named
        // as page-propagated.
        val q = RequestFieldQuery(request(
                "\$skip" to "5", "\$top" to "10", "query" to "name: x",
                "fields" to "id,name,groups(\$top:3,name,owner.login),roles(role(name))",
                "orderBy" to "name asc, login DESC,id"), 42, setOf("roles"))
        assertEquals(5, q.skip)
        assertEquals(10, q.top)
        assertEquals("name: x", q.query)
        assertTrue(q.isSelected("name", false))
        assertFalse(q.isSelected("login", true))

        val groups = q.getSubFieldQuery("groups")
        // $top:3 in the parentheses sets this sub-query's top, while its skip stays 0 instead of
        // taking the request's 5.
        assertEquals(listOf(0, 3), listOf(groups.skip, groups.top))
        assertTrue(groups.isSelected("owner", false))
        assertFalse(groups.isSelected("id", true))
        // owner.login nests: groups selects owner, whose own sub-query selects login.
        assertTrue(groups.getSubFieldQuery("owner").isSelected("login", false))

        // a page-propagated field takes the request's paging; an unnamed one selects its defaults
        val roles = q.getSubFieldQuery("roles")
        assertEquals(listOf(5, 10), listOf(roles.skip, roles.top))
        assertTrue(roles.getSubFieldQuery("role").isSelected("name", false))
        assertTrue(q.getSubFieldQuery("login").isSelected("id", true))

        // Directions match regardless of case, a space may follow a comma, and a bare field gets
        // DEFAULT.
        assertEquals(listOf(OrderBy("name", SortOrder.ASCENDING), OrderBy("login", SortOrder.DESCENDING),
                OrderBy("id", SortOrder.DEFAULT)), q.ordering)
    }

    @Test
    fun `no fields selects everything and no ordering`() {
        val q = RequestFieldQuery(request(), 42)
        assertEquals(listOf(0, 42), listOf(q.skip, q.top))
        assertTrue(q.isSelected("anything", false))
        assertEquals(listOf<OrderBy>(), q.ordering)
    }

    @Test
    fun `a malformed fields expression is refused`() {
        // In turn: an empty item, unclosed and unopened parentheses, a non-numeric $top, a space
        // and a stray character; each string is also the failure message.
        listOf("a,,b", "a(b", "a)", "a(\$top:x)", "a b", "a#").forEach {
            assertThrows<FieldsExpressionParseException>(it) { RequestFieldQuery(request("fields" to it)) }
        }
    }

    @Test
    fun `a malformed orderBy is refused`() {
        listOf("name up", "name,", "name asc desc", "na-me").forEach {
            assertThrows<OrderByParseException>(it) { RequestFieldQuery(request("orderBy" to it)) }
        }
    }

    @Test
    fun `a non-numeric skip falls back to 0`() {
        // Unlike $top:x inside fields, a bad top-level $skip is not an error.
        assertEquals(0, RequestFieldQuery(request("\$skip" to "abc")).skip)
    }
}
