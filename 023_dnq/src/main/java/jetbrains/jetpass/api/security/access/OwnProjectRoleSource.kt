package jetbrains.jetpass.api.security.access

/**
 * The role was given to the holder itself.
 */
interface OwnProjectRoleSource : ProjectRoleSource
