/*
 * Jackson bean for an application password, implementing ApplicationPassword so it can stand
 * wherever that API type is expected. Null fields are left out of output, and unknown ones are
 * ignored on input.
 */
package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import java.util.Calendar;
import jetbrains.jetpass.api.authority.totp.ApplicationPassword;

/**
 * A password a user made for one application.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ApplicationPasswordJSON implements ApplicationPassword {
  private String id;
  private String name;
  /**
   * The password itself as a string; a null one is not written out.
   */
  private String password;
  /**
   * Typed as UserJSON so the getter's covariant override hands out the DTO itself, and Jackson
   * reads a nested user object into it.
   */
  private UserJSON user;
  private Calendar creationTime;
  private Calendar lastAccessTime;
  /**
   * The address and user agent of the last access, kept as the strings given, with no parsing
   * here.
   */
  private String lastAccessAddress;
  private String lastAccessUserAgent;

  @Override
  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  @Override
  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  @Override
  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  @Override
  public UserJSON getUser() {
    return user;
  }

  public void setUser(UserJSON user) {
    this.user = user;
  }

  @Override
  public Calendar getCreationTime() {
    return creationTime;
  }

  public void setCreationTime(Calendar creationTime) {
    this.creationTime = creationTime;
  }

  @Override
  public Calendar getLastAccessTime() {
    return lastAccessTime;
  }

  public void setLastAccessTime(Calendar lastAccessTime) {
    this.lastAccessTime = lastAccessTime;
  }

  @Override
  public String getLastAccessAddress() {
    return lastAccessAddress;
  }

  public void setLastAccessAddress(String lastAccessAddress) {
    this.lastAccessAddress = lastAccessAddress;
  }

  @Override
  public String getLastAccessUserAgent() {
    return lastAccessUserAgent;
  }

  public void setLastAccessUserAgent(String lastAccessUserAgent) {
    this.lastAccessUserAgent = lastAccessUserAgent;
  }
}
