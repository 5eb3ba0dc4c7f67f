package jetbrains.youtrack.api.parser

/** A name a field is written with, and where that name may stand (a mask of [AliasFlag]s). */
class FieldAlias(val name: String, val mask: Int = ALL) {
    /**
     * Infix "and" binds tighter than "!=". With mask 3, COMMAND (2) is allowed and HAS (4) is not.
     */
    fun allows(flag: AliasFlag): Boolean = mask and flag.mask != 0

    companion object {
        /** The name stands everywhere. */
        @JvmField
        val ALL = AliasFlag.toMask(*AliasFlag.values())
    }
}
