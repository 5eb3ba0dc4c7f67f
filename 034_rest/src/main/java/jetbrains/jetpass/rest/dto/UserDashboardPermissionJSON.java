package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import jetbrains.jetpass.api.dashboard.UserDashboardPermission;

/**
 * A dashboard permission of a user.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class UserDashboardPermissionJSON extends DashboardPermissionJSON implements UserDashboardPermission {
}
