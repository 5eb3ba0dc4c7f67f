package jetbrains.youtrack.api.commands

/** A span of a command's text as the command parser read it. */
interface ICell {
    /** 1 for plain text, 2 for a recognised word, 3 for an error. */
    fun getType(): Int
    fun getStart(): Int
    fun getEnd(): Int
}
