package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import jetbrains.jetpass.api.dashboard.UserGroupDashboardPermission;

/**
 * A dashboard permission of a group.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class UserGroupDashboardPermissionJSON extends DashboardPermissionJSON implements UserGroupDashboardPermission {
}
