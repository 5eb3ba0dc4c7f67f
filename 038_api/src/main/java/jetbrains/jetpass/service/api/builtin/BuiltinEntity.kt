/*
 * Names five built-in entity kinds as plain string constants.
 */
package jetbrains.jetpass.service.api.builtin

object BuiltinEntity {
    val PROJECT = "Project"
    val ROLE = "Role"
    val USER = "User"
    val USER_GROUP = "UserGroup"
    val SERVICE = "Service"
}
