package jetbrains.jetpass.userManagement.userJob

/**
 * A long task started by a user that runs in the background; id names it, so a user can ask for
 * it or cancel it later.
 */
abstract class UserJob(val id: String) {
    /**
     * Each job has its own token, so canceling one job leaves the others running.
     */
    val cancellationToken = CancellationToken()

    abstract fun execute()

    fun cancel() {
        cancellationToken.cancel()
    }
}
