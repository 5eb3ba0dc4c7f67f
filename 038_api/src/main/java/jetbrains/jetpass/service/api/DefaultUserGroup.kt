/*
 * Holds one string constant naming the default group "Registered Users".
 */
package jetbrains.jetpass.service.api

object DefaultUserGroup {
    val REGISTERED_USERS = "Registered Users"
}
