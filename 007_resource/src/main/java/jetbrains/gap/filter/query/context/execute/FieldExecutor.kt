package jetbrains.gap.filter.query.context.execute

/**
 * Runs one "field: value" term: the pattern reads the value, execute turns it into a result.
 */
abstract class FieldExecutor {
    abstract val pattern: ValuePattern<*>

    abstract val description: String

    open val hidden: Boolean
        get() = false

    /**
     * field is the value the matcher read. A null result makes that value count as not valid.
     */
    abstract fun execute(field: Any?): Any?
}
