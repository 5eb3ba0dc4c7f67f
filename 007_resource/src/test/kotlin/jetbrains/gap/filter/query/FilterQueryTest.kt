/*
 * Tests the filter query language against a fixed list of three groups. The bundle maps the field
 * names name, is and has to executors and adds one sort on users, and run hands FilterQuery the
 * list operations that stand for everything, and, or and not. The tests then check the names of
 * the groups each query yields, the queries that are refused, the ranges that highlighting marks
 * and the options that completion offers at a caret offset.
 */
package jetbrains.gap.filter.query

import jetbrains.gap.filter.query.context.NameOption
import jetbrains.gap.filter.query.context.execute.ConstValuePattern
import jetbrains.gap.filter.query.context.execute.ExecutableContextBundle
import jetbrains.gap.filter.query.context.execute.FieldExecutor
import jetbrains.gap.filter.query.context.execute.Sort
import jetbrains.gap.filter.query.context.execute.ValueMatcher
import jetbrains.gap.filter.query.context.execute.ValuePattern
import jetbrains.gap.filter.query.execute.ExecutionException
import jetbrains.gap.filter.query.highlight.HighlightStyle
import jetbrains.gap.filter.query.highlight.highlight
import jetbrains.gap.filter.query.suggest.suggest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class FilterQueryTest {
    data class Group(val name: String, val users: Int, val autoJoin: Boolean)

    /**
     * Admins has 2 users, Hub Users has none and is the only auto-join group, and Devs has 5.
     * Every expected result below follows from these three rows and from this order.
     */
    private val groups = listOf(Group("Admins", 2, false), Group("Hub Users", 0, true), Group("Devs", 5, false))

    /**
     * Any text is accepted as a name. Suggestions are the group names that contain the typed text
     * in any case, each with the offset where that text starts: "hub" gives Hub Users at 0.
     */
    private val names = object : ValuePattern<String> {
        override val placeholder = "{name}"
        override val description = "group name"
        override fun matcher(value: String) = ValueMatcher(true, value)
        override fun suggest(matchedText: String) = groups.map { it.name }
            .filter { it.contains(matchedText, ignoreCase = true) }
            .map { NameOption(it, "Groups", it.indexOf(matchedText, ignoreCase = true)) }
    }

    /**
     * Builds an executor whose description comes from its pattern and which hands the parsed value
     * straight to fn.
     */
    private fun field(pattern: ValuePattern<*>, fn: (Any?) -> List<Group>) = object : FieldExecutor() {
        override val pattern = pattern
        override val description = pattern.description
        override fun execute(field: Any?) = fn(field)
    }

    /**
     * name is the only identity field, and the tests expect a query on it alone to count as a
     * singleton. is and has take one constant value each, and the only sort is on users.
     */
    private val bundle = object : ExecutableContextBundle<List<Group>>() {
        init {
            primaryFields += listOf("is", "has", "name")
            identityFields += "name"
            addFieldExecutor("name", field(names) { name -> groups.filter { it.name == name } })
            addFieldExecutor("is", field(ConstValuePattern("autoJoin", "Auto-join groups")) { groups.filter { it.autoJoin } })
            addFieldExecutor("has", field(ConstValuePattern("users", "Groups with users")) { groups.filter { it.users > 0 } })
            addSort("users", object : Sort<List<Group>> {
                // Only an explicit false sorts in descending order; true and null both sort
                // ascending.
                override fun sort(input: List<Group>, asc: Boolean?) =
                    if (asc == false) input.sortedByDescending { it.users } else input.sortedBy { it.users }
            })
        }
    }

    /**
     * The lambdas give all groups, an intersection that keeps the order of the left list, a union
     * with duplicates removed and a complement against all groups. The groups that come out are
     * reduced to their names.
     */
    private fun run(text: String): List<String> = FilterQuery(text, bundle).execute(
        { groups }, { a, b -> a.filter { it in b } }, { a, b -> (a + b).distinct() }, { a -> groups - a }).map { it.name }

    @Test
    fun `fields, bare words, or, braces and sorting`() {
        assertEquals(listOf("Hub Users"), run("name: {Hub Users}"))
        assertEquals(listOf("Admins", "Devs"), run("has: users"))
        assertEquals(listOf("Hub Users"), run("autoJoin"))
        // With or, the union keeps the left operand's order, so Admins comes before Hub Users.
        assertEquals(listOf("Admins", "Hub Users"), run("name: Admins or is: autoJoin"))
        assertEquals(listOf("Admins", "Devs"), run("name: Admins, Devs"))
        // Two fields side by side intersect: Admins and Devs have users, Hub Users is auto-join,
        // and nothing is in both.
        assertEquals(emptyList<String>(), run("has: users is: autoJoin"))
        // {Admins, Devs} minus {Admins} leaves Devs.
        assertEquals(listOf("Devs"), run("has: users and not name: Admins"))
        // Devs has 5 users and Admins has 2, so desc lists Devs first.
        assertEquals(listOf("Devs", "Admins"), run("has: users sort by: users desc"))
        // An empty query yields every group, in list order.
        assertEquals(listOf("Admins", "Hub Users", "Devs"), run(""))
        assertTrue(FilterQuery("name: Devs", bundle).isSingleton)
        assertFalse(FilterQuery("has: users", bundle).isSingleton)
    }

    @Test
    fun `unknown fields, values and sorts are refused`() {
        // The refused queries are an unknown field, a value the constant pattern doesn't hold, an
        // unknown sort and an unclosed parenthesis.
        assertThrows<ExecutionException> { run("owner: me") }
        assertThrows<ExecutionException> { run("is: banned") }
        assertThrows<ExecutionException> { run("has: users sort by: age") }
        assertThrows<ExecutionException> { run("name: (Devs") }
    }

    @Test
    fun `highlighting and completion`() {
        val query = FilterQuery("name: Ad has: users", bundle)
        // Each highlighted range is turned back into the text it covers, so the expected list can
        // name words rather than offsets.
        val styles = highlight(query).map { query.text.substring(it.startOffset, it.startOffset + it.length) to it.style }
        assertEquals(listOf("name" to HighlightStyle.FIELD_NAME, "Ad" to HighlightStyle.FIELD_VALUE,
            "has" to HighlightStyle.FIELD_NAME, "users" to HighlightStyle.FIELD_VALUE), styles)
        // Offset 8 is just after "Ad", so completion works on the name value and offers Admins.
        assertEquals(listOf("Admins"), suggest(query, 8).map { it.option }.toList())
        // Offset 9 is the end of "name: hub". The suggestion is expected in braces because the
        // name holds a space.
        assertEquals(listOf("{Hub Users}"), suggest(FilterQuery("name: hub", bundle), 9).map { it.option }.toList())
        // A partly typed field name is completed together with the ": " that follows it.
        assertTrue(suggest(FilterQuery("na", bundle), 2).any { it.option == "name" && it.suffix == ": " })
    }
}
