// Stand-in for the licence library's LicenseLimitException: a limit of the licence is exceeded.
package jetbrains.ring.license.checker;

import jetbrains.ring.license.InvalidLicenseException;

public class LicenseLimitException extends InvalidLicenseException {
  public LicenseLimitException(String message) {
    super(message);
  }
}
