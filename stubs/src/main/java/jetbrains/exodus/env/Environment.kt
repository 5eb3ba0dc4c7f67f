// Stand-in for the entity store library's Environment: a database directory that stores live in.
package jetbrains.exodus.env

interface Environment {
    val location: String
    val environmentConfig: EnvironmentConfig
    fun isOpen(): Boolean
    fun close()
    /** Runs [task] once no transaction of this environment is running on the calling thread. */
    fun executeTransactionSafeTask(task: Runnable)
    fun suspendGC()
    fun resumeGC()
}
