package jetbrains.charisma.customfields.predefined

import java.util.Locale

/** The state field the tracker supplies ([issueState]) and the states its bundle starts with. */
object IssueStateSuppliedField {
    /**
     * The shown names differ from the constant names (`IN_PROGRESS` is "In Progress"), so match
     * states by `presentation`, not by `name()`.
     */
    enum class States(private val stateName: String) {
        OPEN("Open"),
        IN_PROGRESS("In Progress"),
        FIXED("Fixed"),
        VERIFIED("Verified");

        /** The state's name as new projects get it; the names are the same in every locale. */
        fun presentation(@Suppress("UNUSED_PARAMETER") locale: Locale): String = stateName
    }
}
