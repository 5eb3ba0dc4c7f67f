// Stand-in for the licence library's LicenseCheckerImpl: compares a read licence with the running
// application and throws the refusal that applies.
package jetbrains.ring.license.checker;

import jetbrains.ring.license.License;

public class LicenseCheckerImpl implements LicenseChecker {
  private final License license;
  private final ApplicationDescriptor application;

  public LicenseCheckerImpl(License license, ApplicationDescriptor application) {
    this.license = license;
    this.application = application;
  }

  @Override
  public void checkExpiration() {
    long now = System.currentTimeMillis();
    if (license.getGenerationTime() > now) {
      throw new NotGeneratedLicenseException("Licence generated in the future");
    }
    if (license.getExpirationTime() > 0 && license.getExpirationTime() < now) {
      throw new LicenseExpiredException("Licence expired");
    }
  }

  @Override
  public void checkUpgradeExpiration() {
    if (license.getUpgradeExpirationTime() > 0 && license.getUpgradeExpirationTime() < application.getReleaseDate()) {
      throw new UpgradeExpiredException("Free upgrade period ended before this release");
    }
  }

  @Override
  public void checkHosted() {
    if (license.isHosted() && !application.isHosted()) {
      throw new NotStandaloneLicenseException("Hosted licence");
    }
    if (!license.isHosted() && application.isHosted()) {
      throw new NotHostedLicenseException("Standalone licence");
    }
  }

  @Override
  public void checkProduct() {
    if (license.getProduct() != application.getProduct()) {
      throw new InvalidProductException("Licence for " + license.getProduct());
    }
  }

  @Override
  public void checkMinorVersion() {
    if (license.getMajorVersion() < application.getMajorVersion()
        || license.getMajorVersion() == application.getMajorVersion() && license.getMinorVersion() < application.getMinorVersion()) {
      throw new InvalidMinorVersionException("Licence for version " + license.getMajorVersion() + "." + license.getMinorVersion());
    }
  }
}
