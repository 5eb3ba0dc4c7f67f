/*
 * Returns fixed text explaining the hasJobs flag and that running jobs block board updates.
 */
package jetbrains.youtrack.agile.restdoc

object AgileStatusHasJobsDoc: Function0<String> { override fun invoke(): String = "If `true`, then a background job is currently being executed for the board. In this case, while a background job is running, the board cannot be updated." }
