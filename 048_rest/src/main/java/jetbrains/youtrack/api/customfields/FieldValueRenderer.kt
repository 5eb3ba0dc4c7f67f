package jetbrains.youtrack.api.customfields

/** Shows values of a field as text. */
interface FieldValueRenderer<in T> {
    /**
     * The same value can give different text at each level of detail.
     */
    fun getPresentation(value: T, level: DetalizationLevel): String
}
