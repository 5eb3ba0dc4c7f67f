package jetbrains.jetpass.api.security.access

/**
 * Where a holder got a project role from.
 */
interface ProjectRoleSource
