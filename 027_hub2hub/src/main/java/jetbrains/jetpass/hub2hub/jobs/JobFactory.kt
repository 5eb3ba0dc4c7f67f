/*
 * Starts and stops user jobs through the UserJobProcessor bean. queue enqueues a job from inside a
 * transaction-safe task of the entity store environment, run by an executor bound to the caller's
 * web-local bean container. finish cancels a job by id and does nothing when no such job exists.
 */
package jetbrains.jetpass.hub2hub.jobs

import jetbrains.exodus.entitystore.PersistentEntityStore
import jetbrains.jetpass.hub2hub.executors.BeanContainerJobExecutor
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.jetpass.userManagement.userJob.UserJob
import jetbrains.jetpass.userManagement.userJob.UserJobProcessor

import webr.framework.controller.BeanContainer
import webr.framework.controller.WebLocalScope

object JobFactory {
    fun finish(id: String) {
        SpringUtils.resolveBean(UserJobProcessor::class.java, null).getUserJob(id)?.cancel()
    }

    fun queue(job: UserJob) {
        // The container is read on the calling thread, before any work is handed to the executor.
        val container: BeanContainer = WebLocalScope.getContainer()
        val executor = BeanContainerJobExecutor(container)
        SpringUtils.resolveBean(PersistentEntityStore::class.java, null).environment.executeTransactionSafeTask {
            executor.execute {
                SpringUtils.resolveBean(UserJobProcessor::class.java, null).queueUserJob(job)
            }
        }
    }

    fun queue(jobCreator: () -> UserJob) {
        // The job is built right away on the calling thread; only the enqueueing is deferred.
        val job = jobCreator()
        queue(job)
    }
}
