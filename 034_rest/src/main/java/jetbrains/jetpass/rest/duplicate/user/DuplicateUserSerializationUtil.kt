package jetbrains.jetpass.rest.duplicate.user

import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.dao.duplicate.user.DuplicateUser
import jetbrains.jetpass.dao.duplicate.user.DuplicateUserCluster
import jetbrains.jetpass.rest.dto.DuplicateUserClusterJSON
import jetbrains.jetpass.rest.dto.DuplicateUserJSON

fun fromJSON(jsons: Iterable<DuplicateUserClusterJSON>) =
    jsons.map { fromJSON(it) }

fun fromJSON(json: DuplicateUserClusterJSON) = DuplicateUserCluster(
    users = json.users.orEmpty().mapNotNull { fromJSON(it) },
    lowercaseLogin = json.login,
    lowercaseName = json.name,
    lowercaseEmail = json.email,
    jabberAccount = json.jabber,
    isBanned = json.isBanned ?: false
)

/**
 * A cluster entry without a user is dropped by mapNotNull rather than failing.
 */
private fun fromJSON(json: DuplicateUserJSON) = json.user?.let {
    object : DuplicateUser {
        override fun getUser(): User = it

        /**
         * Reason fields are not read from JSON, so every rebuilt entry reports none.
         */
        override fun getReasonFields(): List<String> = emptyList()
    }
}
