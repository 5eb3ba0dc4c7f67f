package jetbrains.jetpass.api.dashboard

/**
 * A dashboard shared with the users of a group.
 */
interface UserGroupDashboardPermission : DashboardPermission
