// Stand-in for the licence library's NotStandaloneLicenseException: a hosted licence used by a standalone installation.
package jetbrains.ring.license.checker;

import jetbrains.ring.license.InvalidLicenseException;

public class NotStandaloneLicenseException extends InvalidLicenseException {
  public NotStandaloneLicenseException(String message) {
    super(message);
  }
}
