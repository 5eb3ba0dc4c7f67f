package jetbrains.gap.filter.query.context.execute

/**
 * Runs a term with named arguments, as in "access(project: Hub, with: Admin)"; patterns names the
 * arguments it takes.
 */
abstract class TupleExecutor {
    abstract val description: String

    /**
     * These keys must be exactly the argument names written for this executor to be chosen.
     */
    abstract val patterns: Map<String, ValuePattern<*>>

    open val hidden: Boolean
        get() = false

    /**
     * matchers has one entry for each argument, and every one of them matched.
     */
    abstract fun execute(matchers: Map<String, ValueMatcher<*>>): Any?
}
