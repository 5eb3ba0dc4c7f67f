package jetbrains.gap.filter.query.execute

/**
 * A query that parses but cannot be run: an unknown field, a value no entity matches, a sort
 * field that does not exist.
 */
open class ExecutionException(message: String) : RuntimeException(message)
