package jetbrains.charisma.smartui.colorPicker.pallete

/** The palette of colours that tags and field values pick by index, as CSS classes. */
object IndexedPallete {
    /**
     * Valid indexes run from 0 to 35; 36 or a negative index falls back to c0.
     */
    const val SIZE = 36

    /** "c<index>" for an index in the palette; "c0" (no colour) for any other. */
    @JvmStatic
    fun getCssClassByIndex(index: Int): String = "c" + (if (index in 0 until SIZE) index else 0)
}
