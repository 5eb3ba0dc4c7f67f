// Stand-in for the licence library's LicenseExpiredException: the licence has expired.
package jetbrains.ring.license.checker;

import jetbrains.ring.license.InvalidLicenseException;

public class LicenseExpiredException extends InvalidLicenseException {
  public LicenseExpiredException(String message) {
    super(message);
  }
}
