/*
 * Lists the license properties that can be shown to a user. Each constant pairs a display label
 * with an extractor that reads and formats that property from a WizardLicenseCheckResult.
 * WizardLicenseCheckResult.toMap walks a FieldPartial's fields, using getName as the key and
 * extractValue as the value. The extractors go through the result's getters, and most of those
 * throw IllegalStateException when no license was read. Extraction therefore only works on a
 * result built from a license that was read successfully.
 */
package com.jetbrains.installer.license;

import org.jetbrains.annotations.NotNull;

public enum LicenseField {
  LICENSE_TYPE("License type", new ValueExtractor() {
    public String extractValue(@NotNull final WizardLicenseCheckResult result) {
      // Shows the kind's label, for example "Trial license" for code 2; an unknown type code
      // throws IllegalStateException from parseLicenseType.
      return result.getLicenseType().getName();
    }
  }),
  PRODUCT_TYPE("Product type", new ValueExtractor() {
    public String extractValue(@NotNull final WizardLicenseCheckResult result) {
      // ProductInfo.toString gives the product name, or "Product #n" for an id that matches no
      // known product.
      return result.getProductType().toString();
    }
  }),
  MAJOR_VERSION("Product major version", new ValueExtractor() {
    public String extractValue(@NotNull final WizardLicenseCheckResult result) {
      return result.getProductMajorVersionString();
    }
  }),
  /**
   * MINOR_VERSION, MAX_DISK_SPACE and CAN_BAN_GUEST are in none of the FieldPartial constants, so
   * they appear only when toMap is given null and uses every field.
   */
  MINOR_VERSION("Product minor version", new ValueExtractor() {
    public String extractValue(@NotNull final WizardLicenseCheckResult result) {
      return result.getProductMinorVersionString();
    }
  }),
  BUILD_NUMBER("Product build number", new ValueExtractor() {
    public String extractValue(@NotNull final WizardLicenseCheckResult result) {
      // Renders, for example, "Early Access Preview only" for 1000000 or "Only build 1234" for a
      // concrete build.
      return result.getBuildNumber().toString();
    }
  }),
  EXPIRATION_TIME("Expiration date", new ValueExtractor() {
    public String extractValue(@NotNull final WizardLicenseCheckResult result) {
      // Expiration and renewal show "Unlimited" for Long.MAX_VALUE; any other value is formatted
      // with Date.toString.
      return result.getExpirationTimeString();
    }
  }),
  RENEWAL_TIME("Renewal possible until", new ValueExtractor() {
    public String extractValue(@NotNull final WizardLicenseCheckResult result) {
      return result.getRenewalTimeString();
    }
  }),
  MAX_USERS("Maximum users count", new ValueExtractor() {
    public String extractValue(@NotNull final WizardLicenseCheckResult result) {
      return result.getMaxUsersCountString();
    }
  }),
  MAX_ISSUES("Maximum issues count", new ValueExtractor() {
    public String extractValue(@NotNull final WizardLicenseCheckResult result) {
      return result.getMaxIssuesCountString();
    }
  }),
  MAX_PROJECTS("Maximum projects count", new ValueExtractor() {
    public String extractValue(@NotNull final WizardLicenseCheckResult result) {
      return result.getMaxProjectsCountSting();
    }
  }),
  MAX_DISK_SPACE("Maximum disk space", new ValueExtractor() {
    public String extractValue(@NotNull final WizardLicenseCheckResult result) {
      return result.getMaxDiskSpaceSting();
    }
  }),
  CAN_CHANGE_LOGO("User can change logo", new ValueExtractor() {
    public String extractValue(@NotNull final WizardLicenseCheckResult result) {
      // Turns the license's logo-change-forbidden flag around, so "true" means changing the logo
      // is allowed.
      return String.valueOf(result.getUserCanChangeLogo());
    }
  }),
  CAN_BAN_GUEST("Anonymous access can be forbidden", new ValueExtractor() {
    public String extractValue(@NotNull final WizardLicenseCheckResult result) {
      // Also inverted: "true" means this license allows anonymous access to be forbidden.
      return String.valueOf(!result.isGuestBanForbidden());
    }
  });

  private final String name;
  /**
   * Set once per constant; the anonymous extractor passed in supplies the formatting for that
   * field.
   */
  private ValueExtractor valueExtractor;

  LicenseField(String name, ValueExtractor converter) {
    this.name = name;
    this.valueExtractor = converter;
  }

  public String extractValue(@NotNull final WizardLicenseCheckResult result) {
    return valueExtractor.extractValue(result);
  }

  public String getName() {
    return name;
  }

  interface ValueExtractor {
    String extractValue(@NotNull WizardLicenseCheckResult result);
  }
}
