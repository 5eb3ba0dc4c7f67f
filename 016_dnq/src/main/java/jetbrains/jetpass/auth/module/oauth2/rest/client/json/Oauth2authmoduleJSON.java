/*
 * Carries an OAuth 2 module's settings as JSON for the REST API and DAO, implementing the module
 * interface with plain fields and setters. Unknown properties in input are ignored, and null
 * fields are left out of output, so a JSON naming only some settings leaves the rest null. The two
 * Boolean flags are read and written through their fields, since their is-getters are ignored.
 */
package jetbrains.jetpass.auth.module.oauth2.rest.client.json;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import jetbrains.jetpass.auth.module.oauth2.rest.client.api.OAuth2AuthModule;
import jetbrains.jetpass.auth.module.rest.client.json.Externaloauth2moduleJSON;

/**
 * A module that logs users in through an OAuth 2.0 server.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Oauth2authmoduleJSON extends Externaloauth2moduleJSON implements OAuth2AuthModule {
  /**
   * Null means unset; with NON_NULL it is left out of the JSON.
   */
  private String scope;
  private String tokenUrl;
  /**
   * Jackson detects is-getters only for primitive boolean, so this annotation makes the Boolean
   * flag a property named formClientAuth.
   */
  @JsonProperty
  private Boolean formClientAuth;
  private String userInfoUrl;
  private String userIdPath;
  private String userEmailUrl;
  private String userEmailPath;
  private String userEmailVerifiedPath;
  private String userNamePath;
  private String userPictureIdPath;
  /**
   * The prefix a picture id from the user info is appended to, as in pattern/ plus p42.
   */
  private String userPictureUrlPattern;
  /**
   * Annotated for the same reason as formClientAuth, giving the property name
   * emailVerifiedByDefault.
   */
  @JsonProperty
  private Boolean emailVerifiedByDefault;
  private String iconUrl;

  @Override
  public String getScope() {
    return scope;
  }

  public void setScope(String scope) {
    this.scope = scope;
  }

  @Override
  public String getTokenUrl() {
    return tokenUrl;
  }

  public void setTokenUrl(String tokenUrl) {
    this.tokenUrl = tokenUrl;
  }

  @Override
  @JsonIgnore
  public Boolean isFormClientAuth() {
    return formClientAuth;
  }

  public void setFormClientAuth(Boolean formClientAuth) {
    this.formClientAuth = formClientAuth;
  }

  @Override
  public String getUserInfoUrl() {
    return userInfoUrl;
  }

  public void setUserInfoUrl(String userInfoUrl) {
    this.userInfoUrl = userInfoUrl;
  }

  @Override
  public String getUserIdPath() {
    return userIdPath;
  }

  public void setUserIdPath(String userIdPath) {
    this.userIdPath = userIdPath;
  }

  @Override
  public String getUserEmailUrl() {
    return userEmailUrl;
  }

  public void setUserEmailUrl(String userEmailUrl) {
    this.userEmailUrl = userEmailUrl;
  }

  @Override
  public String getUserEmailPath() {
    return userEmailPath;
  }

  public void setUserEmailPath(String userEmailPath) {
    this.userEmailPath = userEmailPath;
  }

  @Override
  public String getUserEmailVerifiedPath() {
    return userEmailVerifiedPath;
  }

  public void setUserEmailVerifiedPath(String userEmailVerifiedPath) {
    this.userEmailVerifiedPath = userEmailVerifiedPath;
  }

  @Override
  public String getUserNamePath() {
    return userNamePath;
  }

  public void setUserNamePath(String userNamePath) {
    this.userNamePath = userNamePath;
  }

  @Override
  public String getUserPictureIdPath() {
    return userPictureIdPath;
  }

  public void setUserPictureIdPath(String userPictureIdPath) {
    this.userPictureIdPath = userPictureIdPath;
  }

  @Override
  public String getUserPictureUrlPattern() {
    return userPictureUrlPattern;
  }

  public void setUserPictureUrlPattern(String userPictureUrlPattern) {
    this.userPictureUrlPattern = userPictureUrlPattern;
  }

  @Override
  @JsonIgnore
  public Boolean isEmailVerifiedByDefault() {
    return emailVerifiedByDefault;
  }

  public void setEmailVerifiedByDefault(Boolean emailVerifiedByDefault) {
    this.emailVerifiedByDefault = emailVerifiedByDefault;
  }

  @Override
  public String getIconUrl() {
    return iconUrl;
  }

  public void setIconUrl(String iconUrl) {
    this.iconUrl = iconUrl;
  }
}
