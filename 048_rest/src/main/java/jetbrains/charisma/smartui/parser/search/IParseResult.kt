package jetbrains.charisma.smartui.parser.search

import jetbrains.charisma.smartui.persistent.Context
import jetbrains.exodus.entitystore.Entity

/** A parsed search as the parts read it: what in it is wrong, and the issues it finds. */
interface IParseResult {
    /** The parts of the search that name no field or no sort field. */
    val syntaxErrors: List<SyntaxError>

    /** The issues the search finds for the user, of those the user may read. */
    fun getIssues(context: Context, user: Entity): Iterable<Entity>
}

/** A part of a search that cannot be read: where it stands and why. */
class SyntaxError(val start: Int, val end: Int, val message: String) {
    /**
     * Prints as its message alone, so joined errors read as a list of messages.
     */
    override fun toString() = message
}

/** A field the issues are sorted by, and the direction. */
interface SortProperty {
    /**
     * False means descending order.
     */
    val ascending: Boolean
}
