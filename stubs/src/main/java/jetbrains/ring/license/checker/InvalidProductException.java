// Stand-in for the licence library's InvalidProductException: the licence is for another product.
package jetbrains.ring.license.checker;

import jetbrains.ring.license.InvalidLicenseException;

public class InvalidProductException extends InvalidLicenseException {
  public InvalidProductException(String message) {
    super(message);
  }
}
