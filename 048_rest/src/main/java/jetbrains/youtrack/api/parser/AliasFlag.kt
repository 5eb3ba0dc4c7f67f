package jetbrains.youtrack.api.parser

/** Where the name of a field may stand: in a search ("name: value"), in a command, after "has:", after "sort by:", in presentations. */
enum class AliasFlag {
    FILTER, COMMAND, HAS, SORT, PRESENTATION;

    /**
     * There is one bit per flag, by position: FILTER 1, COMMAND 2, HAS 4, SORT 8, PRESENTATION 16.
     * Reordering the entries changes every mask.
     */
    val mask: Int get() = 1 shl ordinal

    companion object {
        /**
         * With no flags the mask is 0.
         */
        @JvmStatic
        fun toMask(vararg flags: AliasFlag): Int = flags.fold(0) { mask, flag -> mask or flag.mask }
    }
}
