// Stand-in for the licence library's InvalidLicenseNameException: the key was not issued to this user name.
package jetbrains.ring.license.reader;

import jetbrains.ring.license.InvalidLicenseException;

public class InvalidLicenseNameException extends InvalidLicenseException {
  public InvalidLicenseNameException(String message) {
    super(message);
  }
}
