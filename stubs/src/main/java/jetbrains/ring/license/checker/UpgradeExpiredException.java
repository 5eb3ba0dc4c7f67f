// Stand-in for the licence library's UpgradeExpiredException: the licence's free upgrade period ended before this release.
package jetbrains.ring.license.checker;

import jetbrains.ring.license.InvalidLicenseException;

public class UpgradeExpiredException extends InvalidLicenseException {
  public UpgradeExpiredException(String message) {
    super(message);
  }
}
