/*
 * Describes one duplicate search, identified by id, with its progress and found clusters, and
 * operations that merge, update or remove clusters; each operation may throw DataAccessException.
 */
package jetbrains.jetpass.dao.duplicate.user

import jetbrains.jetpass.dao.api.DataAccessException
import jetbrains.jetpass.sequence.Sequence

interface DuplicateUserSearchResult {
    val id: String
    val progress: SearchProgress
    val clusters: Sequence<DuplicateUserCluster>

    @Throws(DataAccessException::class)
    fun mergeAll()
    @Throws(DataAccessException::class)
    fun merge(clusters: List<DuplicateUserCluster>)
    @Throws(DataAccessException::class)
    fun update(userId: String, cluster: DuplicateUserCluster)
    @Throws(DataAccessException::class)
    fun remove(userId: String, removeWholeCluster: Boolean)
}
