/*
 * Holds the hub choices: whether to disable the internal hub, an external hub URL, root
 * credentials and anonymous access. Each field is tagged with a bundle property key and a JSON
 * name, and null strings are left out of JSON. The JSON view also carries a read-only editability
 * flag derived from the injected license key info.
 */
package com.jetbrains.installer.model.blocks;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Resource;

public class HubSettings extends AbstractDumpableBlock {

  /**
   * Injected by bean name; isAllowAnonymousAccessEditable reads it, so it must be set before
   * serialization.
   */
  @Resource(name = "licenseKeyInfo")
  LicenseKeyInfo licenseKeyInfo;

  public static final String BUNDLE_DISABLE_HUB_PROPERTY = "bundle.disable.hub";
  public static final String BUNDLE_HUB_URL_PROPERTY = "bundle.hub-url";
  public static final String BUNDLE_ROOT_PASSWORD_PROPERTY = "bundle.root-password";
  public static final String BUNDLE_ROOT_USER_PROPERTY = "bundle.root-user";
  public static final String BUNDLE_ALLOW_ANONYMOUS_ACCESS_PROPERTY = "bundle.allow-anonymous-access";

  public static final String DISABLE_HUB_PROPERTY = "disableInternalHub";
  public static final String HUB_URL_PROPERTY = "hubUrl";
  public static final String ROOT_PASSWORD_PROPERTY = "rootPassword";
  public static final String ROOT_USER_PROPERTY = "rootUser";
  public static final String ALLOW_ANONYMOUS_ACCESS_PROPERTY = "allowAnonymousAccess";

  public static final String IS_ALLOW_ANONYMOUS_ACCESS_EDITABLE_PROPERTY = "isAllowAnonymousAccessEditable";

  /**
   * Stored as a primitive, so setDisableInternalHub(null) throws NullPointerException when
   * unboxing. Volatile makes a write visible to other threads.
   */
  @BlockProperty(BUNDLE_DISABLE_HUB_PROPERTY)
  @JsonProperty(DISABLE_HUB_PROPERTY)
  private volatile boolean disableInternalHub;

  @BlockProperty(BUNDLE_HUB_URL_PROPERTY)
  @JsonInclude(JsonInclude.Include.NON_NULL)
  @JsonProperty(HUB_URL_PROPERTY)
  private String hubUrl;

  @BlockProperty(BUNDLE_ROOT_PASSWORD_PROPERTY)
  @JsonInclude(JsonInclude.Include.NON_NULL)
  @JsonProperty(ROOT_PASSWORD_PROPERTY)
  private String rootPassword;

  @BlockProperty(BUNDLE_ROOT_USER_PROPERTY)
  @JsonInclude(JsonInclude.Include.NON_NULL)
  @JsonProperty(ROOT_USER_PROPERTY)
  private String rootUser;

  /**
   * Defaults to true; because it is a Boolean, the setter can also make it null.
   */
  @BlockProperty(BUNDLE_ALLOW_ANONYMOUS_ACCESS_PROPERTY)
  @JsonProperty(ALLOW_ANONYMOUS_ACCESS_PROPERTY)
  private Boolean allowAnonymousAccess = true;

  /**
   * Example: when isGuestBanForbidden returns true, this returns false, so the JSON flag reads
   * false.
   */
  @JsonGetter(IS_ALLOW_ANONYMOUS_ACCESS_EDITABLE_PROPERTY)
  public boolean isAllowAnonymousAccessEditable() {
    return !licenseKeyInfo.isGuestBanForbidden();
  }

  private void setAllowAnonymousAccessEditable(boolean b) {
    // empty setter since this property is not editable. only derived from licenseKeyInfo
  }

  public Boolean getDisableInternalHub() {
    return disableInternalHub;
  }

  public void setDisableInternalHub(Boolean disableInternalHub) {
    this.disableInternalHub = disableInternalHub;
  }

  public String getHubUrl() {
    return hubUrl;
  }

  public void setHubUrl(String hubUrl) {
    this.hubUrl = hubUrl;
  }

  public String getRootPassword() {
    return rootPassword;
  }

  public void setRootPassword(String rootPassword) {
    this.rootPassword = rootPassword;
  }

  public String getRootUser() {
    return rootUser;
  }

  public void setRootUser(String rootUser) {
    this.rootUser = rootUser;
  }

  public Boolean getAllowAnonymousAccess() {
    return allowAnonymousAccess;
  }

  public void setAllowAnonymousAccess(Boolean allowAnonymousAccess) {
    this.allowAnonymousAccess = allowAnonymousAccess;
  }
}
