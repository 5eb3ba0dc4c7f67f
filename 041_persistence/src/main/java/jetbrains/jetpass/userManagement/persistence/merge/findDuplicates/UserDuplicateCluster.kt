package jetbrains.jetpass.userManagement.persistence.merge.findDuplicates

import jetbrains.jetpass.userManagement.persistence.dnq.XdUser

/**
 * Users that look like one person, each with the values it shares with another user of the
 * cluster.
 */
class UserDuplicateCluster(val users: Map<XdUser, Set<Entry>>) {
    /** A value that makes a user a duplicate: the field ("login", "name", "email" or "jabber") and its value. */
    data class Entry(val field: String, val value: String)

    /** The value of the field that most users of the cluster share; null when none shares one. */
    fun sharedValue(field: String): String? =
        users.values.flatten().filter { it.field == field }.groupingBy { it.value }.eachCount().maxByOrNull { it.value }?.key
}
