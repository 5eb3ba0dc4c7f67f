package jetbrains.jetpass.userManagement.userJob

import java.util.concurrent.CancellationException

/**
 * Lets a long job stop early: the job calls checkCanceled between its steps.
 */
open class CancellationToken {
    /**
     * Volatile, so a cancel from another thread is seen by the job's thread at its next check.
     */
    @Volatile
    var isCanceled: Boolean = false
        /**
         * Only cancel() sets it, and nothing clears it, so a canceled token stays canceled.
         */
        private set

    fun cancel() {
        isCanceled = true
    }

    /**
     * CancellationException once the job has been canceled.
     */
    fun checkCanceled() {
        if (isCanceled) throw CancellationException("The job was canceled")
    }

    companion object {
        /**
         * A token that is never canceled.
         */
        @JvmField
        val NOOP = object : CancellationToken() {}
    }
}
