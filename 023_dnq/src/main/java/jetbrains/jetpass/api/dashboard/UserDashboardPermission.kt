package jetbrains.jetpass.api.dashboard

/**
 * A dashboard shared with a user.
 */
interface UserDashboardPermission : DashboardPermission
