package jetbrains.charisma.customfields.complex.state.parser

import java.util.Locale
import jetbrains.youtrack.api.parser.IFieldValue

/** "#Resolved" or "#Unresolved": the issues whose state is, or is not, a resolved one. */
class GroupStateFieldValue(val resolved: Boolean) : IFieldValue<Boolean> {
    /**
     * True stands for #Resolved and false for #Unresolved.
     */
    override val fieldValue: Boolean get() = resolved

    companion object {
        /** The word a search writes for unresolved issues. */
        @JvmStatic
        fun getUnresolvedInLocale(locale: Locale): String = "Unresolved"
    }
}
