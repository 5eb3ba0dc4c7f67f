/*
 * Carries the settings exposed to every user: locale, branding, login message, end-user agreement,
 * base and logo URLs, the two-factor policy and a set of on/off switches. Strings and nested DTOs
 * are returned as stored and may be null. Each switch is a boxed Boolean bound to JSON through its
 * field annotation. The interface's primitive is-getter is hidden from Jackson and reports false
 * for null. With NON_NULL inclusion, a switch that was never set is omitted from output rather
 * than sent as false.
 */
package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import jetbrains.jetpass.api.settings.PublicSettings;

/**
 * Settings any user may read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class PublicSettingsJSON extends SettingsJSON implements PublicSettings {
  private LocaleJSON locale;
  private String companyLogo;
  /**
   * Switch fields like this one keep null apart from false only on the JSON side; through
   * PublicSettings both read as false.
   */
  @JsonProperty
  private Boolean hubMottoHidden;
  private String loginMessage;
  private EndUserAgreementJSON endUserAgreement;
  @JsonProperty
  private Boolean emailVerificationRequired;
  private String baseUrl;
  private String logoUrl;
  @JsonProperty
  private Boolean publicRegistrationEnabled;
  /**
   * Kept as a free-form string; no set of allowed values is checked here.
   */
  private String twoFactorAuthPolicy;
  @JsonProperty
  private Boolean showLocalLogin;
  @JsonProperty
  private Boolean nameChangeEnabled;
  @JsonProperty
  private Boolean personalSmtp;
  @JsonProperty
  private Boolean highlightTeamServices;

  @Override
  public LocaleJSON getLocale() {
    return locale;
  }

  public void setLocale(LocaleJSON locale) {
    this.locale = locale;
  }

  @Override
  public String getCompanyLogo() {
    return companyLogo;
  }

  public void setCompanyLogo(String companyLogo) {
    this.companyLogo = companyLogo;
  }

  @Override
  @JsonIgnore
  public boolean isHubMottoHidden() {
    // For example, {"hubMottoHidden":true} gives true, while {} and {"hubMottoHidden":null} both
    // give false.
    return Boolean.TRUE.equals(hubMottoHidden);
  }

  public void setHubMottoHidden(Boolean hubMottoHidden) {
    // Setting null clears the switch: the getter then returns false and the key drops out of
    // serialized output.
    this.hubMottoHidden = hubMottoHidden;
  }

  @Override
  public String getLoginMessage() {
    return loginMessage;
  }

  public void setLoginMessage(String loginMessage) {
    this.loginMessage = loginMessage;
  }

  @Override
  public EndUserAgreementJSON getEndUserAgreement() {
    return endUserAgreement;
  }

  public void setEndUserAgreement(EndUserAgreementJSON endUserAgreement) {
    this.endUserAgreement = endUserAgreement;
  }

  @Override
  @JsonIgnore
  public boolean isEmailVerificationRequired() {
    // Defaults to false, so a response lacking this key reads as not requiring verification.
    return Boolean.TRUE.equals(emailVerificationRequired);
  }

  public void setEmailVerificationRequired(Boolean emailVerificationRequired) {
    this.emailVerificationRequired = emailVerificationRequired;
  }

  @Override
  public String getBaseUrl() {
    return baseUrl;
  }

  public void setBaseUrl(String baseUrl) {
    this.baseUrl = baseUrl;
  }

  @Override
  public String getLogoUrl() {
    return logoUrl;
  }

  public void setLogoUrl(String logoUrl) {
    this.logoUrl = logoUrl;
  }

  @Override
  @JsonIgnore
  public boolean isPublicRegistrationEnabled() {
    // Also false when absent: registration counts as disabled unless true was sent.
    return Boolean.TRUE.equals(publicRegistrationEnabled);
  }

  public void setPublicRegistrationEnabled(Boolean publicRegistrationEnabled) {
    this.publicRegistrationEnabled = publicRegistrationEnabled;
  }

  @Override
  public String getTwoFactorAuthPolicy() {
    return twoFactorAuthPolicy;
  }

  public void setTwoFactorAuthPolicy(String twoFactorAuthPolicy) {
    this.twoFactorAuthPolicy = twoFactorAuthPolicy;
  }

  @Override
  @JsonIgnore
  public boolean isShowLocalLogin() {
    return Boolean.TRUE.equals(showLocalLogin);
  }

  public void setShowLocalLogin(Boolean showLocalLogin) {
    this.showLocalLogin = showLocalLogin;
  }

  @Override
  @JsonIgnore
  public boolean isNameChangeEnabled() {
    return Boolean.TRUE.equals(nameChangeEnabled);
  }

  public void setNameChangeEnabled(Boolean nameChangeEnabled) {
    this.nameChangeEnabled = nameChangeEnabled;
  }

  @Override
  @JsonIgnore
  public boolean isPersonalSmtp() {
    return Boolean.TRUE.equals(personalSmtp);
  }

  public void setPersonalSmtp(Boolean personalSmtp) {
    this.personalSmtp = personalSmtp;
  }

  @Override
  @JsonIgnore
  public boolean isHighlightTeamServices() {
    return Boolean.TRUE.equals(highlightTeamServices);
  }

  public void setHighlightTeamServices(Boolean highlightTeamServices) {
    this.highlightTeamServices = highlightTeamServices;
  }
}
