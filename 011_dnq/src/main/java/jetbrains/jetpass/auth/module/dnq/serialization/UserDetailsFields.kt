/*
 * Field names shared by the user-details JSON writers and UserDetailsDeserializerBase, so both
 * sides use the same keys.
 */
package jetbrains.jetpass.auth.module.dnq.serialization

object UserDetailsFields {
    val ID = "id"
    val AUTH_MODULE_ID = "authModuleId"
    val EMAIL = "email"
    val VERIFIED = "verified"
    val USER_ID = "userId"
    val FULL_NAME = "fullName"
    var JABBER = "jabber"
    var LOGIN = "login"
    var VCS_NAME = "vcsName"
    var GROUP_NAMES = "groupNames"
}
