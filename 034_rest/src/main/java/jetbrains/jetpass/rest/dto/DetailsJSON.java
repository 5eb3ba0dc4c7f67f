/*
 * Represents a user's account in one auth module: the user, the module and its name, an email and
 * a full name, plus the id fields from UuidJSON. On input, Jackson reads a "type" property to
 * choose which subclass to build, and it falls back to this class when that property is absent.
 * Output carries the same property.
 */
package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import jetbrains.jetpass.api.authority.details.UserDetails;

/**
 * A user's account in one auth module.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type", defaultImpl = DetailsJSON.class)
public class DetailsJSON extends UuidJSON implements UserDetails {
  private UserJSON user;
  private AuthmoduleJSON authModule;
  /**
   * Kept apart from authModule, so a name can be sent without the full module object; either one
   * may be null on its own.
   */
  private String authModuleName;
  /**
   * EmailJSON also carries the verified flag it inherits from ContactJSON.
   */
  private EmailJSON email;
  private String fullName;

  @Override
  public UserJSON getUser() {
    return user;
  }

  public void setUser(UserJSON user) {
    this.user = user;
  }

  @Override
  public AuthmoduleJSON getAuthModule() {
    return authModule;
  }

  public void setAuthModule(AuthmoduleJSON authModule) {
    this.authModule = authModule;
  }

  @Override
  public String getAuthModuleName() {
    return authModuleName;
  }

  public void setAuthModuleName(String authModuleName) {
    this.authModuleName = authModuleName;
  }

  @Override
  public EmailJSON getEmail() {
    return email;
  }

  public void setEmail(EmailJSON email) {
    this.email = email;
  }

  @Override
  public String getFullName() {
    return fullName;
  }

  public void setFullName(String fullName) {
    this.fullName = fullName;
  }
}
