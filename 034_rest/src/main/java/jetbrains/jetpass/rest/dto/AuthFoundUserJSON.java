/*
 * Pairs a found user with the attempts that found it, as a Jackson bean implementing FoundUser.
 */
package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import jetbrains.jetpass.api.authority.login.AuthAttempt;
import jetbrains.jetpass.api.authority.login.FoundUser;

/**
 * A user a login found, with the attempts that found it.
 */
@SuppressWarnings("unchecked")
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class AuthFoundUserJSON implements FoundUser {
  private UserJSON user;
  private Iterable<AuthAttemptJSON> attempts;

  @Override
  public UserJSON getUser() {
    return user;
  }

  public void setUser(UserJSON user) {
    this.user = user;
  }

  @Override
  public Iterable<AuthAttempt> getAttempts() {
    // Views the stored Iterable<AuthAttemptJSON> as Iterable<AuthAttempt> through a wildcard cast.
    // This holds because each AuthAttemptJSON implements AuthAttempt, and the same object is
    // returned.
    return (Iterable<AuthAttempt>) (Iterable<?>) attempts;
  }

  public void setAttempts(Iterable<AuthAttemptJSON> attempts) {
    this.attempts = attempts;
  }
}
