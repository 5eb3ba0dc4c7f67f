/*
 * Converts duplicate-user cluster DTOs into DuplicateUserCluster objects, wrapping each entry's
 * user in an anonymous DuplicateUser and dropping entries that have no user.
 */
package jetbrains.jetpass.rest.duplicate.user

import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.dao.duplicate.user.DuplicateUser
import jetbrains.jetpass.dao.duplicate.user.DuplicateUserCluster
import jetbrains.jetpass.rest.dto.DuplicateUserClusterJSON
import jetbrains.jetpass.rest.dto.DuplicateUserJSON

fun Iterable<DuplicateUserClusterJSON>.fromJSON() =
    map { it.fromJSON() }

fun DuplicateUserClusterJSON.fromJSON() = DuplicateUserCluster(
    users = users.orEmpty().mapNotNullTo(mutableListOf()) { it.fromJSON() },
    login = login,
    name = name,
    email = email,
    jabber = jabber,
    banned = isBanned ?: false
)

private fun DuplicateUserJSON.fromJSON() = user?.let {
    object : DuplicateUser {
        override val user: User = it

        /**
         * Reason fields are not read from the JSON, so every converted entry reports an empty
         * list.
         */
        override val reasonFields: List<String> = emptyList()
    }
}
