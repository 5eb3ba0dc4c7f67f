// Stand-in for the licence library's NotGeneratedLicenseException: the licence's generation date lies in the future.
package jetbrains.ring.license.checker;

import jetbrains.ring.license.InvalidLicenseException;

public class NotGeneratedLicenseException extends InvalidLicenseException {
  public NotGeneratedLicenseException(String message) {
    super(message);
  }
}
