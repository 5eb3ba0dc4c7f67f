package jetbrains.jetpass.hub2hub.executors

/** Runs an import's work on one side: the local hub's data or the imported database. */
interface JobExecutor {
    fun <T> execute(action: () -> T): T

    /**
     * Lets an executor be called as a function: executor { ... } is the same as execute { ... }.
     */
    operator fun <T> invoke(action: () -> T): T = execute(action)
}

/** The executors of both sides of an import. */
data class ExecutorsContainer(val local: JobExecutor, val remote: JobExecutor)
