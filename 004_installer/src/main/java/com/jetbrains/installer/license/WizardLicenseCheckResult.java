/*
 * Reads a license from a user name and key, checks it against the running application's product
 * and version, and exposes both a status and formatted license properties for the installer
 * wizard. checkLicense is the entry point. A read failure becomes a status on a result with no
 * license. A successful read builds a result whose constructor runs calculateStatus through the
 * library's LicenseChecker. Property getters need a read license. After a failed read, callers
 * should rely on getStatus and on toMap, which then returns an empty map.
 */
package com.jetbrains.installer.license;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import jetbrains.ring.license.BuildStatus;
import jetbrains.ring.license.License;
import jetbrains.ring.license.Product;
import jetbrains.ring.license.checker.ApplicationDescriptor;
import jetbrains.ring.license.checker.InvalidMinorVersionException;
import jetbrains.ring.license.checker.InvalidProductException;
import jetbrains.ring.license.checker.LicenseChecker;
import jetbrains.ring.license.checker.LicenseCheckerImpl;
import jetbrains.ring.license.checker.LicenseExpiredException;
import jetbrains.ring.license.checker.LicenseLimitException;
import jetbrains.ring.license.checker.NotGeneratedLicenseException;
import jetbrains.ring.license.checker.NotHostedLicenseException;
import jetbrains.ring.license.checker.NotStandaloneLicenseException;
import jetbrains.ring.license.checker.UpgradeExpiredException;
import jetbrains.ring.license.reader.EmptyLicenseNameException;
import jetbrains.ring.license.reader.InvalidLicenseNameException;
import jetbrains.ring.license.reader.InvalidLicenseSignatureException;
import jetbrains.ring.license.reader.LicenseReader;
import jetbrains.ring.license.reader.UnknownLicenseTypeException;
import jetbrains.ring.license.reader.UnknownProductException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WizardLicenseCheckResult {
  public enum Status {
    OK,
    INVALID_KEY,
    INVALID_USER_NAME,
    INVALID_LICENSE_TYPE,
    EXPIRED,
    FREE_UPGRADE_PERIOD_EXPIRED,
    GENERATION_DATE_IN_FUTURE,
    HOSTED_SOLUTION,
    INVALID_PRODUCT_TYPE,
    INVALID_BUILD_NUMBER,
    INVALID_VERSION
  }

  private final String licenseUserName;
  private final License license;
  /**
   * Set once, either by the failure constructor or by calculateStatus.
   */
  private Status status;

  @NotNull
  public static WizardLicenseCheckResult checkLicense(@NotNull final String licenseUserName,
                                                      @NotNull final String licenseKey,
                                                      @Nullable final Integer productType,
                                                      @Nullable final Integer majorVersion,
                                                      @Nullable final Integer minorVersion,
                                                      @Nullable final Integer buildNumber,
                                                      @Nullable final Date firstMajorReleaseDate) {
    final Status status;
    try {
      final License license = new LicenseReader().read(licenseUserName, licenseKey);
      // This call is inside the try, so any exception that calculateStatus does not catch ends up
      // in the general catch below as INVALID_KEY.
      return new WizardLicenseCheckResult(licenseUserName, license, productType, majorVersion, minorVersion, buildNumber, firstMajorReleaseDate);
    }
    catch (InvalidLicenseSignatureException e) {
      status = Status.INVALID_KEY;
    }
    catch (UnknownLicenseTypeException e) {
      status = Status.INVALID_LICENSE_TYPE;
    }
    catch (UnknownProductException e) {
      status = Status.INVALID_PRODUCT_TYPE;
    }
    catch (InvalidLicenseNameException | EmptyLicenseNameException e) {
      status = Status.INVALID_USER_NAME;
    }
    catch (Exception e) {
      status = Status.INVALID_KEY;
    }
    return new WizardLicenseCheckResult(licenseUserName, status);
  }

  /**
   * Leaves license null, so the property getters throw and toMap returns an empty map.
   */
  public WizardLicenseCheckResult(@NotNull final String licenseUserName, @NotNull Status status) {
    this.licenseUserName = licenseUserName;
    this.license = null;
    this.status = status;
  }

  public WizardLicenseCheckResult(@NotNull final String licenseUserName,
                                  @NotNull final License license,
                                  @Nullable final Integer productType,
                                  @Nullable final Integer majorVersion,
                                  @Nullable final Integer minorVersion,
                                  @Nullable final Integer buildNumber,
                                  @Nullable final Date firstMajorReleaseDate) {
    this.licenseUserName = licenseUserName;
    this.license = license;
    calculateStatus(productType, majorVersion, minorVersion, buildNumber, firstMajorReleaseDate);
  }

  public String getProductMajorVersionString() {
    final int productMajorVersion = getProductMajorVersion();
    return licenseIntegerToString(productMajorVersion);
  }

  public String getProductMinorVersionString() {
    return licenseIntegerToString(getProductMinorVersion());
  }


  /**
   * Integer.MAX_VALUE marks an unlimited value: a user count of 2147483647 shows as "Unlimited",
   * and 25 shows as "25".
   */
  private String licenseIntegerToString(int value) {
    if (value == Integer.MAX_VALUE) {
      return "Unlimited";
    }
    return String.valueOf(value);
  }

  public String getMaxUsersCountString() {
    return licenseIntegerToString(getMaxUsersCount());
  }

  public String getMaxIssuesCountString() {
    final long value = getMaxIssuesCount();
    // Issue counts are long, so the unlimited marker here is Long.MAX_VALUE rather than
    // Integer.MAX_VALUE.
    if (value == Long.MAX_VALUE) {
      return "Unlimited";
    }
    return String.valueOf(value);
  }

  public String getMaxProjectsCountSting() {
    return licenseIntegerToString(getMaxProjectsCount());
  }
  public String getMaxDiskSpaceSting() {
    return licenseIntegerToString(getMaxDiskSpace());
  }

  /**
   * Reads the license field directly, with no assertCheckerNotNull call, so it needs a read
   * license.
   */
  private int getMaxDiskSpace() {
    return license.getDiskSpace();
  }

  private void calculateStatus(@Nullable final Integer productType,
                               @Nullable final Integer majorVersion,
                               @Nullable final Integer minorVersion,
                               @Nullable final Integer buildNumber,
                               @Nullable final Date firstMajorReleaseDate) {
    // The checker and getBuildStatus below both use the license, so this throws
    // IllegalStateException when none was given.
    assertCheckerNotNull();
    // Describes the running application to the checker. Values the caller did not supply get
    // defaults: a null product becomes YOUTRACK, and null versions, build and release date become
    // 0.
    final ApplicationDescriptor appDescriptor = new ApplicationDescriptor() {
      @Override
      public Product getProduct() {
        if (productType != null) {
          return Product.valueOf(productType);
        }
        else {
          return Product.YOUTRACK;
        }
      }

      @Override
      public long getReleaseDate() {
        return firstMajorReleaseDate != null ? firstMajorReleaseDate.getTime() : 0;
      }

      @Override
      public int getMajorVersion() {
        return majorVersion != null ? majorVersion : 0;
      }

      @Override
      public int getMinorVersion() {
        return minorVersion != null ? minorVersion : 0;
      }

      @Override
      public BuildStatus getBuildStatus() {
        // Build status comes from the license's own build number, not the application's. The
        // markers 1000000, 1000001 and 1000002 match BuildNumber's EAP, BETA and RC ids, and any
        // other value counts as a release.
        final int licenseBuildNumber = license.getBuildNumber();
        if (licenseBuildNumber == 1000000) {
            return BuildStatus.EAP;
        }
        if (licenseBuildNumber == 1000001){
            return BuildStatus.BETA;
        }
        if(licenseBuildNumber == 1000002){
            return BuildStatus.RELEASE_CANDIDATE;
        }

        return BuildStatus.RELEASE;
      }

      @Override
      public int getBuildNumber() {
        return buildNumber != null ? buildNumber : 0;
      }

      @Override
      public boolean isHosted() {
        // Fixed answers: the descriptor always reports a standalone install with zero users,
        // projects, issues and disk usage.
        return false;
      }

      @Override
      public int getUsersNumber() {
        return 0;
      }

      @Override
      public int getProjectNumber() {
        return 0;
      }

      @Override
      public long getIssueNumber() {
        return 0;
      }

      @Override
      public int getDiskUsage() {
        return 0;
      }

    };
    final LicenseChecker licenseChecker = new LicenseCheckerImpl(license, appDescriptor);
    // The checks run in this order and stop at the first failure. For example, an expired license
    // for the wrong product reports EXPIRED, not INVALID_PRODUCT_TYPE.
    try {
      licenseChecker.checkExpiration();
      licenseChecker.checkUpgradeExpiration();
      licenseChecker.checkHosted();
      // The product and minor-version checks run only when the caller supplied those values, so
      // the YOUTRACK and 0 defaults are never checked.
      if (productType != null) licenseChecker.checkProduct();
      if (minorVersion != null) licenseChecker.checkMinorVersion();
      // Reached only if none of the checks threw.
      status = Status.OK;
    }
    catch (NotHostedLicenseException | NotStandaloneLicenseException e) {
      status = Status.HOSTED_SOLUTION;
    }
    catch (NotGeneratedLicenseException e) {
      status = Status.GENERATION_DATE_IN_FUTURE;
    }
    catch (LicenseExpiredException e) {
      status = Status.EXPIRED;
    }
    catch (UpgradeExpiredException e) {
      status = Status.FREE_UPGRADE_PERIOD_EXPIRED;
    }
    catch (InvalidMinorVersionException e) {
      status = Status.INVALID_VERSION;
    }
    catch (InvalidProductException e) {
      status = Status.INVALID_PRODUCT_TYPE;
    }
    catch (LicenseLimitException e) {
      // Status has no limit member, so a limit failure is reported as INVALID_KEY.
      status = Status.INVALID_KEY;
    }
  }

  /**
   * Builds a label-to-value map for display. It is empty when no license was read; otherwise it
   * holds one entry per field in the given set, or every LicenseField when fields is null. Being a
   * HashMap, the result does not keep the field order.
   */
  public Map<String, String> toMap(FieldPartial fields) {
    final Map<String, String> parameters = new HashMap<String, String>();
    if (license != null) {
      if (fields == null) {
        fields = new FieldPartial(LicenseField.values());
      }
      for (LicenseField field : fields.getFields()) {
        parameters.put(field.getName(), field.extractValue(this));
      }
    }
    return parameters;
  }

  public String getLicenseUserName() {
    return licenseUserName;
  }

  public License getLicense() {
    return license;
  }

  /**
   * Shared precondition for the property getters: throws IllegalStateException when the result
   * came from a failed read.
   */
  private void assertCheckerNotNull() {
    if (license == null) {
      throw new IllegalStateException("Cannot get property of invalid license key.");
    }
  }

  public boolean isGuestBanForbidden() {
    assertCheckerNotNull();
    return license.isGuestBanForbidden();
  }

  public ProductInfo getProductType() {
    assertCheckerNotNull();
    // The product id goes through ProductInfo, so an unknown id gives an UNKNOWN product instead
    // of an exception.
    return ProductInfo.parseProductType(license.getProduct().getType());
  }

  public int getProductMajorVersion() {
    assertCheckerNotNull();
    return license.getMajorVersion();
  }

  public int getProductMinorVersion() {
    assertCheckerNotNull();
    return license.getMinorVersion();
  }

  public BuildNumber getBuildNumber() {
    assertCheckerNotNull();
    return BuildNumber.parseBuildNumber(license.getBuildNumber());
  }

  public LicenseType getLicenseType() {
    assertCheckerNotNull();
    // An unrecognized license type code throws IllegalStateException from parseLicenseType.
    return LicenseType.parseLicenseType(license.getLicenseType().getType());
  }

  public String getExpirationTimeString() {

    // Long.MAX_VALUE means no expiry; other values are epoch milliseconds formatted by
    // Date.toString. Like the renewal string below, this skips assertCheckerNotNull and needs a
    // read license.
    final long expirationTime = license.getExpirationTime();
    if (expirationTime == Long.MAX_VALUE) {
      return "Unlimited";
    }
    return new Date(expirationTime).toString();
  }

  public long getExpirationTime() {
    assertCheckerNotNull();
    return license.getExpirationTime();
  }

  public String getRenewalTimeString() {
    // Renewal uses the license's upgrade expiration time, with the same Long.MAX_VALUE convention
    // for unlimited.
    final long renewalTime = license.getUpgradeExpirationTime();
    if (renewalTime == Long.MAX_VALUE) {
      return "Unlimited";
    }
    return new Date(renewalTime).toString();
  }

  public long getRenewalTime() {
    assertCheckerNotNull();
    return license.getUpgradeExpirationTime();
  }

  public int getMaxUsersCount() {
    assertCheckerNotNull();
    return license.getUserCount();
  }

  public long getMaxIssuesCount() {
    assertCheckerNotNull();
    return license.getIssueCount();
  }

  public int getMaxProjectsCount() {
    assertCheckerNotNull();
    return license.getProjectCount();
  }

  public boolean getUserCanChangeLogo() {
    assertCheckerNotNull();
    // Inverted from the license's forbidden flag, so true means changing the logo is allowed.
    return !license.isLogoChangeForbidden();
  }

  public Status getStatus() {
    // OK means every check that calculateStatus ran passed; the product and minor-version checks
    // count only when the caller supplied those values.
    return status;
  }
}
