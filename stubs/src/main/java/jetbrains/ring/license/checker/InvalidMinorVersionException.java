// Stand-in for the licence library's InvalidMinorVersionException: the licence does not cover this version.
package jetbrains.ring.license.checker;

import jetbrains.ring.license.InvalidLicenseException;

public class InvalidMinorVersionException extends InvalidLicenseException {
  public InvalidMinorVersionException(String message) {
    super(message);
  }
}
