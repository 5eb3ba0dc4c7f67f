// Stand-in for the licence library's NotHostedLicenseException: a standalone licence used by a hosted installation.
package jetbrains.ring.license.checker;

import jetbrains.ring.license.InvalidLicenseException;

public class NotHostedLicenseException extends InvalidLicenseException {
  public NotHostedLicenseException(String message) {
    super(message);
  }
}
