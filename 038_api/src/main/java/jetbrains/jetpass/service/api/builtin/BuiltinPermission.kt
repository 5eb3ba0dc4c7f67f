/*
 * Lists permission keys as compile-time constants, each a fixed string with a shared prefix. They
 * are grouped by entity: projects, roles, users, the user's own profile, groups and services,
 * followed by two low-level administrative keys. Because they are const, their values are inlined
 * into callers at compile time, so changing a value means recompiling every user of it.
 */
package jetbrains.jetpass.service.api.builtin

object BuiltinPermission {
    const val createProjectPermissionKey = "jetbrains.jetpass.project-create"
    /**
     * Projects and users have a read-basic key in addition to read; roles, groups and services
     * have no such key.
     */
    const val readBasicProjectPermissionKey = "jetbrains.jetpass.project-read-basic"
    const val readProjectPermissionKey = "jetbrains.jetpass.project-read"
    const val updateProjectPermissionKey = "jetbrains.jetpass.project-update"
    const val deleteProjectPermissionKey = "jetbrains.jetpass.project-delete"

    const val createRolePermissionKey = "jetbrains.jetpass.role-create"
    const val readRolePermissionKey = "jetbrains.jetpass.role-read"
    const val updateRolePermissionKey = "jetbrains.jetpass.role-update"
    const val deleteRolePermissionKey = "jetbrains.jetpass.role-delete"

    const val createUserPermissionKey = "jetbrains.jetpass.user-create"
    const val readBasicUserPermissionKey = "jetbrains.jetpass.user-read-basic"
    const val readUserPermissionKey = "jetbrains.jetpass.user-read"
    const val updateUserPermissionKey = "jetbrains.jetpass.user-update"
    const val deleteUserPermissionKey = "jetbrains.jetpass.user-delete"

    /**
     * Self keys cover only read and update, and use a profile segment instead of user.
     */
    const val readUserSelfPermissionKey = "jetbrains.jetpass.profile-readSelf"
    const val updateUserSelfPermissionKey = "jetbrains.jetpass.profile-updateSelf"

    const val createGroupPermissionKey = "jetbrains.jetpass.group-create"
    const val readGroupPermissionKey = "jetbrains.jetpass.group-read"
    const val updateGroupPermissionKey = "jetbrains.jetpass.group-update"
    const val deleteGroupPermissionKey = "jetbrains.jetpass.group-delete"

    /**
     * Service keys follow the same create, read, update and delete set as roles and groups.
     */
    const val createServicePermissionKey = "jetbrains.jetpass.service-create"
    const val readServicePermissionKey = "jetbrains.jetpass.service-read"
    const val updateServicePermissionKey = "jetbrains.jetpass.service-update"
    const val deleteServicePermissionKey = "jetbrains.jetpass.service-delete"

    /**
     * Permission for low-level administrative actions.
     */
    const val lowLevelJetPassAdminPermissionKey = "jetbrains.jetpass.low-level"

    /**
     * Read-only counterpart of the low-level administrative permission.
     */
    const val readLowLevelJetPassAdminPermissionKey = "jetbrains.jetpass.low-level-read"
}
