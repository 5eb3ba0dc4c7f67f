// Stand-in for the licence library's License: a licence read from a signed key. The stand-in's
// reader refuses every key, so no License is ever made here.
package jetbrains.ring.license;

public interface License {
  Product getProduct();

  LicenseType getLicenseType();

  int getMajorVersion();

  int getMinorVersion();

  int getBuildNumber();

  long getGenerationTime();

  long getExpirationTime();

  long getUpgradeExpirationTime();

  boolean isHosted();

  int getUserCount();

  long getIssueCount();

  int getProjectCount();

  int getDiskSpace();

  boolean isGuestBanForbidden();

  boolean isLogoChangeForbidden();
}
