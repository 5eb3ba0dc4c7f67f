/*
 * JSON request body for preparing a migration to an external hub: the hub URL, user credentials, a
 * redirect URI, an optional relink flag and a trusted marker. Jackson binds each field through its
 * @JsonProperty key from ParamNames. Renaming a Java field therefore leaves the wire format
 * unchanged, while editing a ParamNames string changes it for every field that uses it.
 */
package com.jetbrains.bundle.awc.model.request;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE)
public class PrepareMigrationRequest {

  public interface ParamNames {

    String externalHubUrl = "externalHubUrl";
    String redirectUri = "redirectUri";
    String userLogin = "userLogin";
    String userPassword = "userPassword";
    String relinkAfterImport = "relinkAfterImport";
    String trusted = "trusted";
  }

  @JsonProperty(ParamNames.externalHubUrl)
  private String externalHubUrl;
  @JsonProperty(ParamNames.userLogin)
  private String userLogin;
  @JsonProperty(ParamNames.userPassword)
  private String userPassword;
  @JsonProperty(ParamNames.redirectUri)
  private String redirectUri;
  /**
   * A boxed Boolean, so an absent key stays null and callers can tell "not sent" apart from false.
   */
  @JsonProperty(ParamNames.relinkAfterImport)
  private Boolean relinkAfterImportFlag;
  /**
   * There is no setter, so from Java this field is filled only by deserialization.
   */
  @JsonProperty(ParamNames.trusted)
  private String trusted;

  public String getExternalHubUrl() {
    return externalHubUrl;
  }

  public void setExternalHubUrl(String externalHubUrl) {
    this.externalHubUrl = externalHubUrl;
  }

  public String getUserLogin() {
    return userLogin;
  }

  public void setUserLogin(final String userLogin) {
    this.userLogin = userLogin;
  }

  public String getUserPassword() {
    return userPassword;
  }

  public void setUserPassword(final String userPassword) {
    this.userPassword = userPassword;
  }

  public String getRedirectUri() {
    return redirectUri;
  }

  public void setRedirectUri(final String redirectUri) {
    this.redirectUri = redirectUri;
  }

  public Boolean getRelinkAfterImportFlag() {
    return relinkAfterImportFlag;
  }

  public void setRelinkAfterImportFlag(final Boolean relinkAfterImportFlag) {
    this.relinkAfterImportFlag = relinkAfterImportFlag;
  }

  public String getTrusted() {
    return trusted;
  }
}
