/*
 * Jackson-mapped form of a SAML module's settings for the REST client, with one field per
 * interface getter and a setter that deserialization fills. Unknown incoming properties are
 * skipped, and null fields are not written. So null in any field means the setting was not sent.
 */
package jetbrains.jetpass.auth.module.saml.rest.client.json;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import jetbrains.jetpass.api.ssl.KeyStore;
import jetbrains.jetpass.auth.module.rest.client.json.ExternalauthmoduleJSON;
import jetbrains.jetpass.auth.module.saml.rest.client.api.SamlAuthModule;
import jetbrains.jetpass.rest.dto.UserJSON;

/**
 * A module that logs users in through a SAML 2.0 identity provider.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SamlauthmoduleJSON extends ExternalauthmoduleJSON implements SamlAuthModule {
  private String spEntityId;
  private String idpEntityId;
  private KeyStore keyStore;
  private String certificateFingerprintAlgorithm;
  /**
   * Held as the concrete UserJSON so Jackson has a class to build from the contact user's JSON.
   * The getter still meets the interface, which asks only for a User.
   */
  private UserJSON contactUser;
  private String certificateFingerprint;
  private String loginAttributeName;
  private String firstNameAttributeName;
  private String lastNameAttributeName;
  private String fullNameAttributeName;
  private String emailAttributeName;
  /**
   * Mapped through the field, so emailVerified is read and written even though the getter is
   * excluded. A boxed Boolean allows null, meaning not given.
   */
  @JsonProperty
  private Boolean emailVerified;
  private String iconUrl;

  @Override
  public String getSpEntityId() {
    return spEntityId;
  }

  public void setSpEntityId(String spEntityId) {
    this.spEntityId = spEntityId;
  }

  @Override
  public String getIdpEntityId() {
    return idpEntityId;
  }

  public void setIdpEntityId(String idpEntityId) {
    this.idpEntityId = idpEntityId;
  }

  @Override
  public KeyStore getKeyStore() {
    return keyStore;
  }

  public void setKeyStore(KeyStore keyStore) {
    this.keyStore = keyStore;
  }

  @Override
  public String getCertificateFingerprintAlgorithm() {
    return certificateFingerprintAlgorithm;
  }

  public void setCertificateFingerprintAlgorithm(String certificateFingerprintAlgorithm) {
    this.certificateFingerprintAlgorithm = certificateFingerprintAlgorithm;
  }

  /**
   * Returns the narrower UserJSON as a covariant override of the interface's User getter, so code
   * holding this class gets the DTO type without a cast.
   */
  @Override
  public UserJSON getContactUser() {
    return contactUser;
  }

  /**
   * Takes UserJSON rather than User, so only the DTO form can be set through this class.
   */
  public void setContactUser(UserJSON contactUser) {
    this.contactUser = contactUser;
  }

  @Override
  public String getCertificateFingerprint() {
    return certificateFingerprint;
  }

  public void setCertificateFingerprint(String certificateFingerprint) {
    this.certificateFingerprint = certificateFingerprint;
  }

  @Override
  public String getLoginAttributeName() {
    return loginAttributeName;
  }

  public void setLoginAttributeName(String loginAttributeName) {
    this.loginAttributeName = loginAttributeName;
  }

  @Override
  public String getFirstNameAttributeName() {
    return firstNameAttributeName;
  }

  public void setFirstNameAttributeName(String firstNameAttributeName) {
    this.firstNameAttributeName = firstNameAttributeName;
  }

  @Override
  public String getLastNameAttributeName() {
    return lastNameAttributeName;
  }

  public void setLastNameAttributeName(String lastNameAttributeName) {
    this.lastNameAttributeName = lastNameAttributeName;
  }

  @Override
  public String getFullNameAttributeName() {
    return fullNameAttributeName;
  }

  public void setFullNameAttributeName(String fullNameAttributeName) {
    this.fullNameAttributeName = fullNameAttributeName;
  }

  @Override
  public String getEmailAttributeName() {
    return emailAttributeName;
  }

  public void setEmailAttributeName(String emailAttributeName) {
    this.emailAttributeName = emailAttributeName;
  }

  /**
   * Kept out of the JSON mapping; the annotated field above carries the flag instead.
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
