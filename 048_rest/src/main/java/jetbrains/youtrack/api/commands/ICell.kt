package jetbrains.youtrack.api.commands

/** A span of a command's text as the command parser read it: start inclusive, end exclusive. */
interface ICell {
    /** 1 for plain text, 2 for a recognised command, 3 for an error. */
    fun getType(): Int
    val start: Int
    /**
     * So end minus start is the span's length: "tag x" starting at 0 ends at 5.
     */
    val end: Int
}
