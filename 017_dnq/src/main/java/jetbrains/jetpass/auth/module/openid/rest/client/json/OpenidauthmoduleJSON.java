/*
 * Jackson-mapped form of an OpenID login module's settings as the REST client reads and writes it:
 * each interface getter returns a field, and deserialization fills that field through the matching
 * setter. Incoming properties the class does not know are skipped, and null fields are left out of
 * the written JSON. So a module sent with only some settings carries nulls for the rest, and null
 * means the setting was not given.
 */
package jetbrains.jetpass.auth.module.openid.rest.client.json;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import jetbrains.jetpass.auth.module.openid.rest.client.api.OpenIDAuthModule;
import jetbrains.jetpass.auth.module.rest.client.json.ExternalauthmoduleJSON;

/**
 * A module that logs users in through an OpenID 2.0 provider.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class OpenidauthmoduleJSON extends ExternalauthmoduleJSON implements OpenIDAuthModule {
  private String emailSchema;
  private String firstNameSchema;
  private String lastNameSchema;
  private String fullNameSchema;
  private String avatarSchema;
  private String urlPattern;
  /**
   * The field itself is mapped, so the flag is read and written as emailVerified even though the
   * getter below is excluded. The boxed Boolean leaves room for null, meaning the flag was not
   * sent.
   */
  @JsonProperty
  private Boolean emailVerified;
  private String iconUrl;

  @Override
  public String getEmailSchema() {
    return emailSchema;
  }

  public void setEmailSchema(String emailSchema) {
    this.emailSchema = emailSchema;
  }

  @Override
  public String getFirstNameSchema() {
    return firstNameSchema;
  }

  public void setFirstNameSchema(String firstNameSchema) {
    this.firstNameSchema = firstNameSchema;
  }

  @Override
  public String getLastNameSchema() {
    return lastNameSchema;
  }

  public void setLastNameSchema(String lastNameSchema) {
    this.lastNameSchema = lastNameSchema;
  }

  @Override
  public String getFullNameSchema() {
    return fullNameSchema;
  }

  public void setFullNameSchema(String fullNameSchema) {
    this.fullNameSchema = fullNameSchema;
  }

  @Override
  public String getAvatarSchema() {
    return avatarSchema;
  }

  public void setAvatarSchema(String avatarSchema) {
    this.avatarSchema = avatarSchema;
  }

  @Override
  public String getUrlPattern() {
    return urlPattern;
  }

  public void setUrlPattern(String urlPattern) {
    this.urlPattern = urlPattern;
  }

  /**
   * Kept out of the JSON mapping; the annotated field above carries the flag in both directions.
   */
  @Override
  @JsonIgnore
  public Boolean isEmailVerified() {
    return emailVerified;
  }

  public void setEmailVerified(Boolean emailVerified) {
    this.emailVerified = emailVerified;
  }

  @Override
  public String getIconUrl() {
    return iconUrl;
  }

  public void setIconUrl(String iconUrl) {
    this.iconUrl = iconUrl;
  }
}
