/*
 * Carries one hub service record between Java code and JSON. Jackson fills the private fields
 * through the setters when reading and reads them back through the getters when writing, and the
 * same getters satisfy the Service interface. Incoming properties that match no setter are skipped
 * instead of failing the read, and fields left null are left out of written JSON. Beyond that the
 * class holds no logic: each collection getter hands back the very reference its setter stored, so
 * a collection passed in stays shared with whoever passed it.
 */
package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Calendar;
import java.util.Collection;

import jetbrains.jetpass.api.Alias;
import jetbrains.jetpass.api.Service;
import jetbrains.jetpass.api.authority.AuthorityHolder;
import jetbrains.jetpass.api.authority.UserGroup;
import jetbrains.jetpass.api.security.Permission;
import jetbrains.jetpass.api.security.ProjectRole;
import jetbrains.jetpass.api.security.Role;
import jetbrains.jetpass.api.security.Resource;
import jetbrains.jetpass.api.security.access.SourcedProjectRole;
import jetbrains.jetpass.api.settings.LicenseSettings;

/**
 * A service registered in the hub, as its REST API sends and takes it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ServiceJSON implements Service {
  private String id;
  private String name;
  /**
   * Written out with the other fields whenever it is non-null, since nothing here excludes it from
   * serialization.
   */
  private String secret;
  private String homeUrl;
  private String applicationName;
  private String vendor;
  /**
   * A Boolean wrapper, so an absent value stays null and can be told apart from an explicit false;
   * isTrusted folds that null into false.
   */
  private Boolean trusted;
  /**
   * Stored as given, with no copy: getRedirectUris returns this same collection, so changes the
   * caller makes after setting it show through here.
   */
  private Collection<String> redirectUris;
  private String key;
  private String version;
  /**
   * The Calendar object itself is kept and returned, so changing it after setReleaseDate also
   * changes this record.
   */
  private Calendar releaseDate;
  private String userUriPattern;
  private String groupUriPattern;
  private String iconUrl;
  private Iterable<String> baseUrls;
  /**
   * Set independently of aliases; nothing in this class keeps the ids and the alias objects
   * consistent with each other.
   */
  private Iterable<String> aliasIds;
  /**
   * The upper-bounded wildcard accepts an Iterable of any Alias subtype, and readers get its
   * elements only as Alias.
   */
  private Iterable<? extends Alias> aliases;
  private Iterable<Resource> resources;
  private Iterable<Permission> permissions;
  private Iterable<Role> defaultRoles;
  private Iterable<UserGroup> headerVisibleGroups;
  private Iterable<AuthorityHolder> viewers;
  private Iterable<ProjectRole> projectRoles;
  /**
   * Each of the three project-role fields is set on its own; none is derived from another here.
   */
  private Iterable<ProjectRole> transitiveProjectRoles;
  private Iterable<SourcedProjectRole> sourcedProjectRoles;
  private LicenseSettings licenseSettings;
  /**
   * A primitive, so it defaults to false and always has a value, which means the NON_NULL rule
   * never drops it from written JSON.
   */
  private boolean verified;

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
  public String getSecret() {
    return secret;
  }

  public void setSecret(String secret) {
    this.secret = secret;
  }

  @Override
  public String getHomeUrl() {
    return homeUrl;
  }

  public void setHomeUrl(String homeUrl) {
    this.homeUrl = homeUrl;
  }

  @Override
  public String getApplicationName() {
    return applicationName;
  }

  public void setApplicationName(String applicationName) {
    this.applicationName = applicationName;
  }

  @Override
  public String getVendor() {
    return vendor;
  }

  public void setVendor(String vendor) {
    this.vendor = vendor;
  }

  /**
   * Compares against Boolean.TRUE instead of unboxing, so a trusted value that was never set, or
   * was set to null, gives false rather than a NullPointerException.
   */
  @Override
  public boolean isTrusted() {
    return Boolean.TRUE.equals(trusted);
  }

  /**
   * Takes the wrapper so JSON null can be stored; isTrusted then reports it as false.
   */
  public void setTrusted(Boolean trusted) {
    this.trusted = trusted;
  }

  @Override
  public Collection<String> getRedirectUris() {
    return redirectUris;
  }

  public void setRedirectUris(Collection<String> redirectUris) {
    this.redirectUris = redirectUris;
  }

  @Override
  public String getKey() {
    return key;
  }

  public void setKey(String key) {
    this.key = key;
  }

  @Override
  public String getVersion() {
    return version;
  }

  public void setVersion(String version) {
    this.version = version;
  }

  @Override
  public Calendar getReleaseDate() {
    return releaseDate;
  }

  public void setReleaseDate(Calendar releaseDate) {
    this.releaseDate = releaseDate;
  }

  @Override
  public String getUserUriPattern() {
    return userUriPattern;
  }

  public void setUserUriPattern(String userUriPattern) {
    this.userUriPattern = userUriPattern;
  }

  @Override
  public String getGroupUriPattern() {
    return groupUriPattern;
  }

  public void setGroupUriPattern(String groupUriPattern) {
    this.groupUriPattern = groupUriPattern;
  }

  @Override
  public String getIconUrl() {
    return iconUrl;
  }

  public void setIconUrl(String iconUrl) {
    this.iconUrl = iconUrl;
  }

  @Override
  public Iterable<String> getBaseUrls() {
    return baseUrls;
  }

  public void setBaseUrls(Iterable<String> baseUrls) {
    this.baseUrls = baseUrls;
  }

  @Override
  public Iterable<String> getAliasIds() {
    return aliasIds;
  }

  public void setAliasIds(Iterable<String> aliasIds) {
    this.aliasIds = aliasIds;
  }

  @Override
  public Iterable<? extends Alias> getAliases() {
    return aliases;
  }

  public void setAliases(Iterable<? extends Alias> aliases) {
    this.aliases = aliases;
  }

  @Override
  public Iterable<Resource> getResources() {
    return resources;
  }

  public void setResources(Iterable<Resource> resources) {
    this.resources = resources;
  }

  @Override
  public Iterable<Permission> getPermissions() {
    return permissions;
  }

  public void setPermissions(Iterable<Permission> permissions) {
    this.permissions = permissions;
  }

  @Override
  public Iterable<Role> getDefaultRoles() {
    return defaultRoles;
  }

  public void setDefaultRoles(Iterable<Role> defaultRoles) {
    this.defaultRoles = defaultRoles;
  }

  @Override
  public Iterable<UserGroup> getHeaderVisibleGroups() {
    return headerVisibleGroups;
  }

  public void setHeaderVisibleGroups(Iterable<UserGroup> headerVisibleGroups) {
    this.headerVisibleGroups = headerVisibleGroups;
  }

  @Override
  public Iterable<AuthorityHolder> getViewers() {
    return viewers;
  }

  public void setViewers(Iterable<AuthorityHolder> viewers) {
    this.viewers = viewers;
  }

  @Override
  public Iterable<ProjectRole> getProjectRoles() {
    return projectRoles;
  }

  public void setProjectRoles(Iterable<ProjectRole> projectRoles) {
    this.projectRoles = projectRoles;
  }

  @Override
  public Iterable<ProjectRole> getTransitiveProjectRoles() {
    return transitiveProjectRoles;
  }

  public void setTransitiveProjectRoles(Iterable<ProjectRole> transitiveProjectRoles) {
    this.transitiveProjectRoles = transitiveProjectRoles;
  }

  @Override
  public Iterable<SourcedProjectRole> getSourcedProjectRoles() {
    return sourcedProjectRoles;
  }

  public void setSourcedProjectRoles(Iterable<SourcedProjectRole> sourcedProjectRoles) {
    this.sourcedProjectRoles = sourcedProjectRoles;
  }

  @Override
  public LicenseSettings getLicenseSettings() {
    return licenseSettings;
  }

  public void setLicenseSettings(LicenseSettings licenseSettings) {
    this.licenseSettings = licenseSettings;
  }

  @Override
  public boolean isVerified() {
    return verified;
  }

  public void setVerified(boolean verified) {
    this.verified = verified;
  }
}
