// Stand-in for the licence library's UnknownLicenseTypeException: the key names an unknown licence type.
package jetbrains.ring.license.reader;

import jetbrains.ring.license.InvalidLicenseException;

public class UnknownLicenseTypeException extends InvalidLicenseException {
  public UnknownLicenseTypeException(String message) {
    super(message);
  }
}
