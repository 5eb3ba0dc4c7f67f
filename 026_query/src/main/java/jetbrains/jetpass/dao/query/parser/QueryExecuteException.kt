/*
 * Wraps an ExecutionException in an unchecked exception that copies its message and keeps it as
 * the cause.
 */
package jetbrains.jetpass.dao.query.parser

import jetbrains.gap.filter.query.execute.ExecutionException

open class QueryExecuteException(execCause: ExecutionException) : RuntimeException(execCause.message, execCause)
