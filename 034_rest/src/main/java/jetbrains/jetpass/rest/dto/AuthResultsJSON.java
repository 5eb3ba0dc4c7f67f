/*
 * Plain Jackson bean with no API interface, filled through its setters and written with null
 * fields left out.
 */
package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * The results of a login: the users found, the attempts that found none, the hub account to make.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class AuthResultsJSON {
  /**
   * Users the login matched, each with the attempts that matched it.
   */
  private Iterable<AuthFoundUserJSON> foundUsers;
  /**
   * Attempts that matched no user.
   */
  private Iterable<AuthAttemptJSON> noUserAttempts;
  /**
   * Details for making a new hub account; left out of output when null.
   */
  private CreateHubDetailsJSON createHubDetails;

  public Iterable<AuthFoundUserJSON> getFoundUsers() {
    return foundUsers;
  }

  public void setFoundUsers(Iterable<AuthFoundUserJSON> foundUsers) {
    this.foundUsers = foundUsers;
  }

  public Iterable<AuthAttemptJSON> getNoUserAttempts() {
    return noUserAttempts;
  }

  public void setNoUserAttempts(Iterable<AuthAttemptJSON> noUserAttempts) {
    this.noUserAttempts = noUserAttempts;
  }

  public CreateHubDetailsJSON getCreateHubDetails() {
    return createHubDetails;
  }

  public void setCreateHubDetails(CreateHubDetailsJSON createHubDetails) {
    this.createHubDetails = createHubDetails;
  }
}
