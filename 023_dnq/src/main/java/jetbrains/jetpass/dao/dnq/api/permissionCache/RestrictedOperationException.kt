/*
 * Builds the refusal thrown when a change would give more than the principal holds. The companion
 * makes an Operation for each kind of change, plus plain reason strings. The constructor joins
 * them as Cannot <description>: <reason> under the restricted-operation code.
 */
package jetbrains.jetpass.dao.dnq.api.permissionCache

import jetbrains.jetpass.dao.api.SecurityViolationException

/**
 * A change refused because it would grant more than the current principal has itself; the
 * message names the change and the reason.
 */
class RestrictedOperationException(val operation: Operation, val reason: String) :
    SecurityViolationException(SecurityViolationException.RESTRICTED_OPERATION, "Cannot ${operation.description}: $reason") {

    /**
     * The change that was refused, e.g. adding a permission to a role.
     */
    class Operation(val description: String)

    /**
     * Example: addGroupUser("devs") with noPrincipal() gives the message Cannot add a user to
     * group [devs]: nobody is logged in.
     */
    companion object {
        fun addPermission(roleName: String, permissionName: String) = Operation("add permission [$permissionName] to role [$roleName]")

        fun addGroupUser(groupName: String) = Operation("add a user to group [$groupName]")

        fun addTeamUser(teamName: String) = Operation("add a user to team [$teamName]")

        fun addGroupSubgroup(groupName: String) = Operation("add a subgroup to group [$groupName]")

        fun addTeamGroup(teamName: String) = Operation("add a group to team [$teamName]")

        /**
         * The project name comes before the role name in the arguments but after it in the text.
         */
        fun createProjectRole(projectName: String, roleName: String) = Operation("give role [$roleName] in project [$projectName]")

        fun changePassword(login: String) = Operation("change the password of [$login]")

        fun addDetails(login: String) = Operation("add credentials to [$login]")

        fun addGroupMapping(groupName: String) = Operation("map an external group to group [$groupName]")

        /**
         * From here on the functions return reason strings, not Operations, for the second
         * constructor argument.
         */
        fun noPermissionInProject(permissionName: String, projectName: String) =
            "you have no permission [$permissionName] in project [$projectName]"

        fun lessPermissionsThenGroup(groupName: String) = "you have fewer permissions than group [$groupName]"

        fun lessPermissionsThenTeam(teamName: String) = "you have fewer permissions than team [$teamName]"

        fun lessPermissionsThenUser(login: String) = "you have fewer permissions than user [$login]"

        fun untrustedService() = "the service is not trusted"

        fun noPrincipal() = "nobody is logged in"
    }
}
