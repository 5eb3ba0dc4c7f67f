// Stand-in for the licence library's UnknownProductException: the key names an unknown product.
package jetbrains.ring.license.reader;

import jetbrains.ring.license.InvalidLicenseException;

public class UnknownProductException extends InvalidLicenseException {
  public UnknownProductException(String message) {
    super(message);
  }
}
