/*
 * Starts a duplicate-user search as a job on the user job processor and remembers only the latest
 * job and its result. find runs the job over the users matched by the query; get and cancel act
 * only when their id matches that latest result. The pair is written and read together under one
 * lock. The container, manager and processor must be set before any call.
 */
package jetbrains.jetpass.dao.dnq.duplicate.user

import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.assertUpdatable
import jetbrains.jetpass.dao.dnq.api.assertUpdatable
import jetbrains.jetpass.dao.dnq.query.QueryExecutor
import jetbrains.jetpass.dao.duplicate.user.DuplicateUserFinder
import jetbrains.jetpass.dao.duplicate.user.DuplicateUserSearchResult
import jetbrains.jetpass.dao.duplicate.user.Reliability
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import jetbrains.jetpass.userManagement.persistence.merge.findDuplicates.FindUserDuplicatesManager
import jetbrains.jetpass.userManagement.userJob.UserJobProcessor
import kotlinx.dnq.query.filterIsInstance

class JetPassDuplicateUserFinder : DuplicateUserFinder {

    /**
     * Lock for currentJob and currentResult, so get and cancel always see a matching pair.
     */
    private val monitor = Any()

    private var currentResult: JetPassDuplicateUserSearchResult? = null
    private var currentJob: FindUserDuplicatesJob? = null

    lateinit var container: JetPassDAOContainer
    val userQueryExecutor: QueryExecutor<XdBaseUser>
        get() = container.jetPassUserDAO.queryExecutor
    lateinit var findUserDuplicatesManager: FindUserDuplicatesManager
    lateinit var userJobProcessor: UserJobProcessor

    override fun find(reliability: Reliability, query: String?): DuplicateUserSearchResult = legacyTransactional {
        container.jetPassUserDAO.assertUpdatable()

        val result = JetPassDuplicateUserSearchResult()
        // A null query is parsed as an empty string; only XdUser instances are kept, and other
        // XdBaseUser kinds are dropped.
        val job = FindUserDuplicatesJob(findUserDuplicatesManager, reliability, userQueryExecutor.parse(query ?: "").execute().filterIsInstance(XdUser), result)
        userJobProcessor.queueUserJob(job)

        // Recorded after queueing; a newer find replaces the pair without cancelling the older
        // job, whose id then no longer resolves.
        synchronized(monitor) {
            currentJob = job
            currentResult = result
        }

        return@legacyTransactional result
    }

    override fun get(id: String): DuplicateUserSearchResult? {
        legacyTransactional {
            container.jetPassUserDAO.assertUpdatable()
        }
        // Returns null unless the id belongs to the latest search.
        return synchronized(monitor) {
            val currentResult = currentResult
            when {
                currentResult == null     -> null
                currentResult.id == id    -> currentResult
                else                      -> null
            }
        }
    }

    override fun cancel(id: String) {
        synchronized(monitor) {
            val currentResult = currentResult
            val currentJob = currentJob
            // Does nothing unless the id matches the latest search and a job is recorded; on a
            // match it clears both fields, so a later get with that id returns null.
            when {
                currentResult == null -> return@synchronized
                currentResult.id != id -> return@synchronized
                currentJob == null -> return@synchronized
                else -> {
                    currentJob.cancel()
                    this.currentJob = null
                    this.currentResult = null
                }
            }
        }
    }
}
