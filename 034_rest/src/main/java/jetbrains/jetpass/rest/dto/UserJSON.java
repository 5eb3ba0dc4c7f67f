/*
 * Carries a user account as JSON on top of the fields of AuthorityHolderJSON: profile and login,
 * memberships, credentials and tokens, ban and guest state, favorites, agreement consent and
 * two-factor data. Each collection is stored with its concrete JSON element type and returned
 * through an unchecked cast to the interface element type, with no copy. Flags are boxed fields
 * that Jackson reads and writes directly, so unset ones are omitted, while the interface
 * is-getters read null as false. Every field is null until set, and NON_NULL keeps null ones out
 * of output.
 */
package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.Calendar;
import jetbrains.jetpass.api.authority.ProjectTeam;
import jetbrains.jetpass.api.authority.SshPublicKey;
import jetbrains.jetpass.api.authority.User;
import jetbrains.jetpass.api.authority.UserGroup;
import jetbrains.jetpass.api.authority.VCSUserName;
import jetbrains.jetpass.api.authority.auth.ApprovedScope;
import jetbrains.jetpass.api.authority.auth.PermanentToken;
import jetbrains.jetpass.api.authority.auth.RefreshToken;
import jetbrains.jetpass.api.authority.details.UserDetails;
import jetbrains.jetpass.api.authority.profile.Contact;
import jetbrains.jetpass.api.authority.totp.ApplicationPassword;
import jetbrains.jetpass.api.security.Project;
import jetbrains.jetpass.api.settings.LicenseSettings;

/**
 * A user account.
 */
@SuppressWarnings("unchecked")
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class UserJSON extends AuthorityHolderJSON implements User {
  private ProfileJSON profile;
  private String login;
  private Iterable<ContactJSON> contacts;
  /**
   * groups and transitiveGroups are stored independently, as are teams and transitiveTeams; this
   * class computes neither transitive list from the direct one, so each holds only what was set.
   */
  private Iterable<UserGroupJSON> groups;
  private Iterable<UserGroupJSON> transitiveGroups;
  private Iterable<ProjectTeamJSON> teams;
  private Iterable<ProjectTeamJSON> transitiveTeams;
  private Iterable<DetailsJSON> details;
  private Iterable<VcsUserNameJSON> VCSUserNames;
  private Iterable<SshPublicKeyJSON> sshPublicKeys;
  /**
   * licenses holds LicenseJSON items, the same class SettingsJSON uses for its license slot, and
   * getLicenses returns them typed as LicenseSettings.
   */
  private Iterable<LicenseJSON> licenses;
  /**
   * The token and application-password lists are kept as the iterables that were set; each item is
   * serialized by its own class.
   */
  private Iterable<RefreshTokenJSON> refreshTokens;
  private Iterable<ApprovedScopeJSON> approvedScopes;
  private Iterable<PermanentTokenJSON> permanentTokens;
  private Iterable<ApplicationPasswordJSON> applicationPasswords;
  /**
   * banned and guest are boxed and annotated, so the field carries the value in JSON; isBanned and
   * isGuest read an unset value as false, so JSON without banned gives isBanned() false.
   */
  @JsonProperty
  private Boolean banned;
  /**
   * banReason is independent of banned; nothing here clears it when banned is false.
   */
  private String banReason;
  /**
   * The Calendar is written in whatever date form the Jackson mapper is set to use; the getter
   * returns the stored Calendar itself, so a caller that changes it changes this object.
   */
  private Calendar creationTime;
  @JsonProperty
  private Boolean guest;
  private Iterable<ProjectJSON> favoriteProjects;
  private EndUserAgreementConsentJSON endUserAgreementConsent;
  /**
   * twoFactorAuthentication uses TwoFactorAuthenticationJSON, which adds an enabled flag, while
   * pendingTwoFactorAuthentication uses the parent secret class without that flag.
   */
  private TwoFactorAuthenticationJSON twoFactorAuthentication;
  /**
   * This per-user flag is separate from the flag of the same name on UserGroupJSON; nothing here
   * combines them, and isRequiredTwoFactorAuthentication reads only this field.
   */
  @JsonProperty
  private Boolean requiredTwoFactorAuthentication;
  private TwoFactorAuthenticationSecretJSON pendingTwoFactorAuthentication;

  @Override
  public ProfileJSON getProfile() {
    return profile;
  }

  public void setProfile(ProfileJSON profile) {
    this.profile = profile;
  }

  @Override
  public String getLogin() {
    return login;
  }

  public void setLogin(String login) {
    this.login = login;
  }

  @Override
  public Iterable<Contact> getContacts() {
    // Each collection getter returns the stored iterable itself, retyped only by the double cast
    // through Iterable<?>; a null field gives null, and callers see later changes to the iterable
    // that was set.
    return (Iterable<Contact>) (Iterable<?>) contacts;
  }

  public void setContacts(Iterable<ContactJSON> contacts) {
    this.contacts = contacts;
  }

  @Override
  public Iterable<UserGroup> getGroups() {
    return (Iterable<UserGroup>) (Iterable<?>) groups;
  }

  public void setGroups(Iterable<UserGroupJSON> groups) {
    this.groups = groups;
  }

  @Override
  public Iterable<UserGroup> getTransitiveGroups() {
    return (Iterable<UserGroup>) (Iterable<?>) transitiveGroups;
  }

  public void setTransitiveGroups(Iterable<UserGroupJSON> transitiveGroups) {
    this.transitiveGroups = transitiveGroups;
  }

  @Override
  public Iterable<ProjectTeam> getTeams() {
    return (Iterable<ProjectTeam>) (Iterable<?>) teams;
  }

  public void setTeams(Iterable<ProjectTeamJSON> teams) {
    this.teams = teams;
  }

  @Override
  public Iterable<ProjectTeam> getTransitiveTeams() {
    return (Iterable<ProjectTeam>) (Iterable<?>) transitiveTeams;
  }

  public void setTransitiveTeams(Iterable<ProjectTeamJSON> transitiveTeams) {
    this.transitiveTeams = transitiveTeams;
  }

  @Override
  public Iterable<UserDetails> getDetails() {
    return (Iterable<UserDetails>) (Iterable<?>) details;
  }

  public void setDetails(Iterable<DetailsJSON> details) {
    this.details = details;
  }

  @Override
  public Iterable<VCSUserName> getVCSUserNames() {
    return (Iterable<VCSUserName>) (Iterable<?>) VCSUserNames;
  }

  public void setVCSUserNames(Iterable<VcsUserNameJSON> VCSUserNames) {
    this.VCSUserNames = VCSUserNames;
  }

  @Override
  public Iterable<SshPublicKey> getSshPublicKeys() {
    return (Iterable<SshPublicKey>) (Iterable<?>) sshPublicKeys;
  }

  public void setSshPublicKeys(Iterable<SshPublicKeyJSON> sshPublicKeys) {
    this.sshPublicKeys = sshPublicKeys;
  }

  @Override
  public Iterable<LicenseSettings> getLicenses() {
    return (Iterable<LicenseSettings>) (Iterable<?>) licenses;
  }

  public void setLicenses(Iterable<LicenseJSON> licenses) {
    this.licenses = licenses;
  }

  @Override
  public Iterable<RefreshToken> getRefreshTokens() {
    return (Iterable<RefreshToken>) (Iterable<?>) refreshTokens;
  }

  public void setRefreshTokens(Iterable<RefreshTokenJSON> refreshTokens) {
    this.refreshTokens = refreshTokens;
  }

  @Override
  public Iterable<ApprovedScope> getApprovedScopes() {
    return (Iterable<ApprovedScope>) (Iterable<?>) approvedScopes;
  }

  public void setApprovedScopes(Iterable<ApprovedScopeJSON> approvedScopes) {
    this.approvedScopes = approvedScopes;
  }

  @Override
  public Iterable<PermanentToken> getPermanentTokens() {
    return (Iterable<PermanentToken>) (Iterable<?>) permanentTokens;
  }

  public void setPermanentTokens(Iterable<PermanentTokenJSON> permanentTokens) {
    this.permanentTokens = permanentTokens;
  }

  @Override
  public Iterable<ApplicationPassword> getApplicationPasswords() {
    return (Iterable<ApplicationPassword>) (Iterable<?>) applicationPasswords;
  }

  public void setApplicationPasswords(Iterable<ApplicationPasswordJSON> applicationPasswords) {
    this.applicationPasswords = applicationPasswords;
  }

  @Override
  @JsonIgnore
  public boolean isBanned() {
    // Boolean.TRUE.equals avoids unboxing, so a null field yields false instead of a
    // NullPointerException.
    return Boolean.TRUE.equals(banned);
  }

  public void setBanned(Boolean banned) {
    this.banned = banned;
  }

  @Override
  public String getBanReason() {
    return banReason;
  }

  public void setBanReason(String banReason) {
    this.banReason = banReason;
  }

  @Override
  public Calendar getCreationTime() {
    return creationTime;
  }

  public void setCreationTime(Calendar creationTime) {
    this.creationTime = creationTime;
  }

  @Override
  @JsonIgnore
  public boolean isGuest() {
    return Boolean.TRUE.equals(guest);
  }

  public void setGuest(Boolean guest) {
    this.guest = guest;
  }

  @Override
  public Iterable<Project> getFavoriteProjects() {
    return (Iterable<Project>) (Iterable<?>) favoriteProjects;
  }

  public void setFavoriteProjects(Iterable<ProjectJSON> favoriteProjects) {
    this.favoriteProjects = favoriteProjects;
  }

  @Override
  public EndUserAgreementConsentJSON getEndUserAgreementConsent() {
    return endUserAgreementConsent;
  }

  public void setEndUserAgreementConsent(EndUserAgreementConsentJSON endUserAgreementConsent) {
    this.endUserAgreementConsent = endUserAgreementConsent;
  }

  @Override
  public TwoFactorAuthenticationJSON getTwoFactorAuthentication() {
    return twoFactorAuthentication;
  }

  public void setTwoFactorAuthentication(TwoFactorAuthenticationJSON twoFactorAuthentication) {
    this.twoFactorAuthentication = twoFactorAuthentication;
  }

  @Override
  @JsonIgnore
  public boolean isRequiredTwoFactorAuthentication() {
    return Boolean.TRUE.equals(requiredTwoFactorAuthentication);
  }

  public void setRequiredTwoFactorAuthentication(Boolean requiredTwoFactorAuthentication) {
    this.requiredTwoFactorAuthentication = requiredTwoFactorAuthentication;
  }

  @Override
  public TwoFactorAuthenticationSecretJSON getPendingTwoFactorAuthentication() {
    return pendingTwoFactorAuthentication;
  }

  public void setPendingTwoFactorAuthentication(TwoFactorAuthenticationSecretJSON pendingTwoFactorAuthentication) {
    this.pendingTwoFactorAuthentication = pendingTwoFactorAuthentication;
  }
}
