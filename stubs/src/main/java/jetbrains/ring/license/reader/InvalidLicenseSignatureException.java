// Stand-in for the licence library's InvalidLicenseSignatureException: the key's signature does not verify.
package jetbrains.ring.license.reader;

import jetbrains.ring.license.InvalidLicenseException;

public class InvalidLicenseSignatureException extends InvalidLicenseException {
  public InvalidLicenseSignatureException(String message) {
    super(message);
  }
}
