package jetbrains.jetpass.userManagement.persistence.merge.findDuplicates

import jetbrains.jetpass.dao.duplicate.user.DuplicateUserCluster
import jetbrains.jetpass.dao.duplicate.user.SearchProgress

/**
 * Told how a search for duplicate users goes and, at its end, what it found: the clusters by
 * number and the number of the cluster of each user id.
 */
interface FindUserDuplicatesJobListener {
    fun updateProgress(progress: SearchProgress)

    /**
     * Each value of user2cluster is a key of clusters.
     */
    fun setResults(clusters: MutableMap<Int, DuplicateUserCluster>, user2cluster: MutableMap<String, Int>)
}
