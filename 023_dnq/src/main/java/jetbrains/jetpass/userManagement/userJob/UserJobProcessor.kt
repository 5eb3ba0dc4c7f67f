package jetbrains.jetpass.userManagement.userJob

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import mu.KLogging
import org.springframework.stereotype.Component

/**
 * Runs user jobs one after another on a background thread. A job can be found by its id while it
 * waits or runs; a new job with the id of a waiting one replaces it.
 */
@Component("userJobProcessor")
class UserJobProcessor {
    /**
     * A single thread runs jobs in queue order. As a daemon thread, it does not keep the JVM
     * alive.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor { r -> Thread(r, "user-jobs").apply { isDaemon = true } }

    private val jobs = ConcurrentHashMap<String, UserJob>()

    fun queueUserJob(job: UserJob) {
        // A waiting or running job with the same id is canceled, and the new job takes its place
        // in the map. Queuing the same instance again cancels nothing.
        jobs.put(job.id, job)?.takeIf { it !== job }?.cancel()
        executor.execute {
            try {
                // A job canceled while it waited is skipped without running.
                if (!job.cancellationToken.isCanceled) job.execute()
            } catch (e: Exception) {
                // Any Exception, including the CancellationException from checkCanceled, is
                // logged, and the thread goes on to the next job.
                logger.error(e) { "User job ${job.id} failed" }
            } finally {
                // The entry is removed only while it still maps to this job, so a replaced job
                // finishing does not drop its replacement.
                jobs.remove(job.id, job)
            }
        }
    }

    /**
     * The job with the id while it waits or runs; null after it ended.
     */
    fun getUserJob(id: String): UserJob? = jobs[id]

    /**
     * Cancels the jobs that wait or run and stops the thread.
     */
    fun finish() {
        jobs.values.forEach { it.cancel() }
        executor.shutdown()
        // Waits at most 10 seconds; a job that does not check its token may still be running
        // afterwards.
        executor.awaitTermination(10, TimeUnit.SECONDS)
    }

    companion object : KLogging()
}
