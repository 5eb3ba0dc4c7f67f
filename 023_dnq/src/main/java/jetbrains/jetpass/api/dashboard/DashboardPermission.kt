package jetbrains.jetpass.api.dashboard

/**
 * Who else may see or edit a dashboard.
 */
interface DashboardPermission
