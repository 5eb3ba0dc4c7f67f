/*
 * Holds a dashboard's access, data and permission as strings passed through unchanged. Access and
 * data come from the Dashboard interface, and nulls are omitted when written.
 */
package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import jetbrains.jetpass.api.dashboard.Dashboard;

/**
 * A user's dashboard, and what the caller may do with it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DashboardJSON implements Dashboard {
  private String access;
  private String data;
  /**
   * Not part of the Dashboard interface, so code that holds only that interface cannot read it.
   */
  private String permission;

  @Override
  public String getAccess() {
    return access;
  }

  public void setAccess(String access) {
    this.access = access;
  }

  @Override
  public String getData() {
    return data;
  }

  public void setData(String data) {
    this.data = data;
  }

  public String getPermission() {
    return permission;
  }

  public void setPermission(String permission) {
    this.permission = permission;
  }
}
