/*
 * Holds the outcome of one duplicate-user search: a progress value, clusters keyed by integer id,
 * and an index from user id to cluster id, all guarded by one read/write lock. The search job
 * fills it through updateProgress and setResults. Callers then read progress and clusters, edit a
 * cluster's chosen values, drop users or clusters, or merge clusters through the user DAO. Merging
 * or removing a whole cluster deletes its entries from both maps.
 */
package jetbrains.jetpass.dao.dnq.duplicate.user

import java.util.UUID
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write
import jetbrains.jetpass.dao.api.ItemNotFoundException
import jetbrains.jetpass.dao.api.API
import jetbrains.jetpass.dao.duplicate.user.DuplicateUserCluster
import jetbrains.jetpass.dao.duplicate.user.DuplicateUserSearchResult
import jetbrains.jetpass.dao.duplicate.user.SearchProgress
import jetbrains.jetpass.sequence.Sequence
import jetbrains.jetpass.sequence.impl.MapValuesSequence
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.jetpass.userManagement.persistence.merge.findDuplicates.FindUserDuplicatesJobListener

/**
 * Resolved through the SpringUtils.bean delegate; merge uses it to reach the user DAO.
 */
private val api: API by SpringUtils.bean<API>(null, false)

class JetPassDuplicateUserSearchResult : DuplicateUserSearchResult, FindUserDuplicatesJobListener {
    // A random UUID, so every result instance gets its own id.
    override val id: String = UUID.randomUUID().toString()

    // Getters take the read lock; every mutation takes the write lock.
    private val lock = ReentrantReadWriteLock()

    //users to cluster map for fast search
    private var user2cluster: MutableMap<String, Int> = mutableMapOf()

    private var _progress: SearchProgress = SearchProgress.before()
    override val progress: SearchProgress
        get() = lock.read { _progress }

    private var _clusters: MutableMap<Int, DuplicateUserCluster> = mutableMapOf()

    override val clusters: Sequence<DuplicateUserCluster>
        get() = lock.read { MapValuesSequence(_clusters) }

    override fun updateProgress(progress: SearchProgress) {
        lock.write { _progress = progress }
    }

    // Keeps the caller's map instances rather than copies, so later merges and removals change
    // those same maps.
    override fun setResults(clusters: MutableMap<Int, DuplicateUserCluster>, user2cluster: MutableMap<String, Int>) {
        lock.write {
            this._clusters = clusters
            this.user2cluster = user2cluster
        }
    }

    // The write lock stays held across every DAO merge, so readers wait until all clusters are
    // done.
    override fun mergeAll() {
        lock.write {
            // copy first, merging removes clusters from the map
            _clusters.values.toList().forEach { merge(it) }
        }
    }

    override fun merge(clusters: List<DuplicateUserCluster>) {
        lock.write {
            clusters.forEach { merge(it) }
        }
    }

    // Runs only under the write lock of its callers. The cluster needs at least one user, or
    // first() throws. The DAO merge runs before the removal, so if it throws, the cluster stays in
    // the result.
    private fun merge(cluster: DuplicateUserCluster) {
        //merge
        val userIds = cluster.users.map { it.user.id }

        api.userDAO.merge(cluster.users.map { it.user }, cluster.login, cluster.name, cluster.email, cluster.jabber, cluster.banned, null)

        //then remove from result
        val clusterId = user2cluster[userIds.first()]

        userIds.forEach {
            user2cluster.remove(it)
        }
        _clusters.remove(clusterId)
    }

    override fun update(userId: String, cluster: DuplicateUserCluster) {
        lock.write {
            // Copies only the five chosen values onto the stored cluster; its user list is left as
            // it is.
            val clusterId = user2cluster[userId] ?: throw ItemNotFoundException("Can't find cluster for user ${userId}")
            val resolved = _clusters[clusterId] ?: throw ItemNotFoundException("Can't find cluster")
            resolved.login = cluster.login
            resolved.name = cluster.name
            resolved.email = cluster.email
            resolved.jabber = cluster.jabber
            resolved.banned = cluster.banned
        }
    }

    // An unknown user id or a missing cluster is ignored without error.
    override fun remove(userId: String, removeWholeCluster: Boolean) {
        lock.write {
           val clusterId = user2cluster[userId]
           if (clusterId != null) {
               val cluster = _clusters[clusterId]
               if (cluster != null) {
                   // With at most two users, dropping one leaves no pair, so the whole cluster
                   // goes. With three users, removing one keeps a cluster of two.
                   if (!removeWholeCluster && cluster.users.size > 2) {
                       cluster.users.removeAll { it.user.id == userId}
                       //keep only the cluster values still held by a remaining user
                       var login: String? = null
                       var name: String? = null
                       var email: String? = null
                       var jabber: String? = null

                       // For example, if the cluster's login "jdoe" belonged only to the removed
                       // user, no remaining user matches, so login becomes null.
                       cluster.users.forEach { duplicateUser ->
                           val user = duplicateUser.user
                           val profile = user.profile
                           if (login == null && cluster.login != null && user.login == cluster.login) login = cluster.login
                           if (name == null && cluster.name != null && user.name == cluster.name) name = cluster.name
                           if (email == null && cluster.email != null && profile.email?.email == cluster.email) email = cluster.email
                           if (jabber == null && cluster.jabber != null && profile.jabber?.jabber == cluster.jabber) jabber = cluster.jabber
                       }

                       cluster.login = login
                       cluster.name = name
                       cluster.email = email
                       cluster.jabber = jabber

                   } else { // remove whole

                       // Clears each member's index entry before dropping the cluster, so no user
                       // id points at a deleted cluster id.
                       cluster.users.forEach{
                           user2cluster.remove(it.user.id)
                       }

                       _clusters.remove(clusterId)
                   }
               }
           }
        }
    }
}
