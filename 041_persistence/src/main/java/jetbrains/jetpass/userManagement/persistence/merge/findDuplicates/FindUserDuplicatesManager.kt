package jetbrains.jetpass.userManagement.persistence.merge.findDuplicates

import jetbrains.jetpass.dao.duplicate.user.Reliability
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import kotlinx.dnq.query.toList
import org.springframework.beans.factory.annotation.Autowired

/**
 * Groups users that look like one person. With NAME_EMAIL two users match when both their name and
 * an email are equal, with EMAIL when an email is equal, with SOMETHING when any of login, name,
 * email or jabber is equal (ignoring case), or a value that an algorithm of the plug-ins reads. Matches are transitive, so a cluster may join users
 * through different values.
 */
open class FindUserDuplicatesManager {
    /**
     * With no plug-ins, SOMETHING matches only on login, name, email and jabber.
     */
    @Autowired(required = false)
    var plugins: List<FindUserDuplicatesPlugin> = emptyList()

    /**
     * The clusters of two or more users; onProgress is told how many users have been read of all,
     * and may throw to stop the search.
     */
    open fun findDuplicates(reliability: Reliability, users: List<XdUser>, onProgress: (Int, Int) -> Unit = { _, _ -> }): List<UserDuplicateCluster> {
        // Plug-in algorithms take part only with SOMETHING.
        val algorithms = if (reliability == Reliability.SOMETHING) plugins.flatMap { it.algorithms } else emptyList()
        // Union-find over user indices: each user starts as its own root.
        val parent = IntArray(users.size) { it }
        fun root(i: Int): Int {
            var r = i
            while (parent[r] != r) r = parent[r]
            // Points i straight at its root, so later lookups from i take one step.
            parent[i] = r
            return r
        }

        val firstByKey = HashMap<String, Int>()
        val entries = Array(users.size) { HashSet<UserDuplicateCluster.Entry>() }
        val keyEntries = HashMap<String, MutableList<Pair<Int, Set<UserDuplicateCluster.Entry>>>>()
        users.forEachIndexed { i, user ->
            onProgress(i, users.size)
            // One entry per key, so a user holding the same value twice is counted once.
            keys(reliability, user, algorithms).distinctBy { it.first }.forEach { (key, found) ->
                keyEntries.getOrPut(key) { mutableListOf() }.add(i to found)
                // The first holder of a key anchors it, and every later holder joins the anchor's
                // cluster. This is what makes matches transitive.
                val first = firstByKey.putIfAbsent(key, i)
                if (first != null) parent[root(i)] = root(first)
            }
        }
        // A final call reports that all users have been read.
        onProgress(users.size, users.size)

        // Only values that two or more users hold are reasons.
        keyEntries.values.filter { it.size > 1 }.forEach { holders -> holders.forEach { (i, found) -> entries[i].addAll(found) } }

        // Single users are dropped. If A and B share an email and B and C share a login, all three
        // form one cluster.
        return users.indices.groupBy { root(it) }.values
            .filter { it.size > 1 }
            .map { members -> UserDuplicateCluster(members.associate { users[it] to entries[it].toSet() }) }
    }

    private fun keys(reliability: Reliability, user: XdUser, algorithms: List<FindUserDuplicatesAlgorithm>): List<Pair<String, Set<UserDuplicateCluster.Entry>>> {
        // Blank names are ignored, so they never match each other.
        val name = user.visibleName?.trim()?.takeIf { it.isNotEmpty() }
        // Profile and detail emails are deduplicated ignoring case, keeping the first spelling.
        val emails = (listOfNotNull(user.profile.email?.email) + user.details.toList().mapNotNull { it.email?.email })
            .map { it.trim() }.filter { it.isNotEmpty() }.distinctBy { it.lowercase() }
        val entry = { field: String, value: String -> UserDuplicateCluster.Entry(field, value) }
        return when (reliability) {
            Reliability.NAME_EMAIL -> if (name == null) emptyList() else emails.map {
                "name_email:${name.lowercase()}:${it.lowercase()}" to setOf(entry("name", name), entry("email", it))
            }
            Reliability.EMAIL -> emails.map { "email:${it.lowercase()}" to setOf(entry("email", it)) }
            Reliability.SOMETHING -> {
                val jabber = user.profile.jabber?.jabber?.trim()?.takeIf { it.isNotEmpty() }
                // Keys are prefixed by field, so equal values in different fields never match.
                // Plug-in values join the field they name.
                listOfNotNull(
                    ("login:${user.login.lowercase()}" to setOf(entry("login", user.login))),
                    name?.let { "name:${it.lowercase()}" to setOf(entry("name", it)) },
                    jabber?.let { "jabber:${it.lowercase()}" to setOf(entry("jabber", it)) }
                ) + emails.map { "email:${it.lowercase()}" to setOf(entry("email", it)) } +
                    algorithms.flatMap { it.values(user) }.map { "${it.field}:${it.value.trim().lowercase()}" to setOf(it) }
            }
        }
    }
}
