/*
 * Runs a duplicate user search as a UserJob with a random name and reports to the listener in a
 * fixed order. That order is a progress of 0 with no total, progress from the manager's callback,
 * then the results and the final count. The search and the building of clusters happen in one
 * legacyTransactional block, and only the two plain maps leave it. The cancellation check lives
 * inside the progress callback, so it is consulted each time the manager reports progress.
 */
package jetbrains.jetpass.dao.dnq.duplicate.user

import jetbrains.jetpass.dao.duplicate.user.DuplicateUser
import jetbrains.jetpass.dao.duplicate.user.DuplicateUserCluster
import jetbrains.jetpass.dao.duplicate.user.Reliability
import jetbrains.jetpass.dao.duplicate.user.SearchProgress
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import jetbrains.jetpass.userManagement.persistence.merge.findDuplicates.FindUserDuplicatesJobListener
import jetbrains.jetpass.userManagement.persistence.merge.findDuplicates.FindUserDuplicatesManager
import jetbrains.jetpass.userManagement.userJob.UserJob
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.toList
import java.util.UUID

/**
 * Searches the given users for duplicates in the background and hands the clusters, numbered from
 * 0, to the listener; the listener hears the progress as users are read. A canceled job stops at
 * the next user and reports no results.
 */
class FindUserDuplicatesJob(
    private val manager: FindUserDuplicatesManager,
    private val reliability: Reliability,
    private val users: XdQuery<XdUser>,
    private val listener: FindUserDuplicatesJobListener
) : UserJob("find-user-duplicates-" + UUID.randomUUID()) {

    override fun execute() {
        // Reported before the users are even loaded, with a null total since the count isn't known
        // yet.
        listener.updateProgress(SearchProgress.inProgress(0, null))
        val (clusters, user2cluster) = legacyTransactional {
            // The manager calls back with (done, total), and the cancellation token is checked
            // before each report reaches the listener.
            val found = manager.findDuplicates(reliability, users.toList()) { done, total ->
                cancellationToken.checkCanceled()
                listener.updateProgress(SearchProgress.inProgress(done, total))
            }
            // LinkedHashMaps keep clusters and users in the order the manager found them.
            val clusters = LinkedHashMap<Int, DuplicateUserCluster>()
            val user2cluster = LinkedHashMap<String, Int>()
            // The index is the cluster number: every user of the third cluster found gets 2 in
            // user2cluster, and a user listed in two clusters keeps the later number.
            found.forEachIndexed { index, cluster ->
                val duplicates: MutableList<DuplicateUser> = cluster.users.map { (xdUser, entries) ->
                    user2cluster[xdUser.uuid] = index
                    JetPassDuplicateUser(xdUser, entries)
                }.toMutableList()
                // The shared values are asked of the cluster by field name, and the last argument
                // is true when any of its users is banned.
                clusters[index] = DuplicateUserCluster(
                    duplicates,
                    cluster.sharedValue("login"),
                    cluster.sharedValue("name"),
                    cluster.sharedValue("email"),
                    cluster.sharedValue("jabber"),
                    cluster.users.keys.any { it.banned }
                )
            }
            // Returned as a Pair and destructured above into the two maps.
            clusters to user2cluster
        }
        listener.setResults(clusters, user2cluster)
        // The final count is the number of distinct users placed in clusters: two clusters of 3
        // and 2 users give 5.
        listener.updateProgress(SearchProgress.after(user2cluster.size))
    }
}
