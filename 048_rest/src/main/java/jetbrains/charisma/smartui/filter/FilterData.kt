package jetbrains.charisma.smartui.filter

import jetbrains.charisma.parser.requestBuilderFactory
import jetbrains.charisma.persistent.parser
import jetbrains.charisma.smartui.persistent.Context
import jetbrains.exodus.entitystore.Entity

/** A search as a page or a command runs it: the folder, the query, the user and how many issues at most. */
class FilterData(val folder: Entity?, val query: String?, val user: Entity?, val max: Int) {
    /** The issues found; [secure] keeps only those the user may read. */
    fun getIssues(secure: Boolean, sorted: Boolean): Iterable<Entity> {
        val context = Context()
        // An absent folder means the search runs with no folder, instead of failing.
        val parseResult = parser.parse(listOfNotNull(folder), query, context)
        val builder = requestBuilderFactory.newRequestBuilder(parseResult, context)
        // The user is bound as me only when one is given.
        user?.let { builder.me(it) }
        if (secure) builder.secure()
        // At most max issues are returned and 0 gives none; max must not be negative, because take
        // refuses a negative count.
        return builder.issues().take(max)
    }

    companion object {
        @JvmStatic
        fun create(query: String?, folder: Entity?, user: Entity?, max: Int) = FilterData(folder, query, user, max)
    }
}
