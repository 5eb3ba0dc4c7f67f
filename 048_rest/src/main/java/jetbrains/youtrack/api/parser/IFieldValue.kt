package jetbrains.youtrack.api.parser

/** A value of a field of the search and command language. */
interface IFieldValue<T> {
    /**
     * This is the value as T; getValues of a field gives these for an issue.
     */
    val fieldValue: T
}
