/*
 * Mutable group of duplicate users with editable login, name, email, jabber and banned flag.
 */
package jetbrains.jetpass.dao.duplicate.user

class DuplicateUserCluster(
    val users: MutableList<DuplicateUser>,
    var login: String?,
    var name: String?,
    var email: String?,
    var jabber: String?,
    var banned: Boolean = false
)
