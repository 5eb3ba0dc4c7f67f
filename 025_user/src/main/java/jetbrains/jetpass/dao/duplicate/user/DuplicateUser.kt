/*
 * Pairs a user with a list of field names, for duplicate reporting.
 */
package jetbrains.jetpass.dao.duplicate.user

import jetbrains.jetpass.api.authority.User

interface DuplicateUser {
    val user: User
    val reasonFields: List<String>
}
