package jetbrains.charisma.service

/** Names made unique by a number. */
object UniqueNameUtil {
    /** The name itself when free, else the name with the first number from 2 on that makes it free. */
    fun generateUniqueName(name: String, isFree: (String) -> Boolean): String =
            if (isFree(name)) name else generateSequence(2) { it + 1 }.map { "$name $it" }.first(isFree)
}
