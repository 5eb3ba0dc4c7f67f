package jetbrains.charisma.persistence.customfields

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId
import jetbrains.youtrack.core.persistent.TrackerStore
import mu.KLogging
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 * Runs the long changes that users start (such as deleting a field with its values) one at a time, off the request,
 * each in a transaction of the tracker's store.
 */
class UserActionJobContainer {
    /**
     * A single daemon thread runs the jobs one at a time, in the order started, and never keeps
     * the process alive.
     */
    private val executor = Executors.newSingleThreadExecutor { Thread(it, "user-action-jobs").apply { isDaemon = true } }
    /**
     * Jobs are keyed by entity id. compute checks and replaces atomically per key, so calls for
     * one entity while its job runs all get the same future.
     */
    private val jobs = ConcurrentHashMap<EntityId, Future<*>>()

    /** The job still running for the entity, else this one, started. */
    fun getOrCreateJob(job: Runnable, name: String, entity: Entity): Future<*> = jobs.compute(entity.id) { _, running ->
        if (running != null && !running.isDone) running else executor.submit {
            // Failures are logged, not rethrown, so the future completes normally.
            try {
                TrackerStore.store.transactional { job.run() }
            } catch (e: Exception) {
                logger.error(e) { "$name failed" }
            }
        }
    }!!

    /**
     * This is false when no job was ever started for the entity, or when its last job is done.
     */
    fun hasNotFinishedJobForEntity(entity: Entity): Boolean = jobs[entity.id]?.isDone == false

    companion object : KLogging()
}

val userActionJobContainer = UserActionJobContainer()
