// Stand-in for the licence library's InvalidLicenseException: the base of every licence refusal.
package jetbrains.ring.license;

public class InvalidLicenseException extends RuntimeException {
  public InvalidLicenseException(String message) {
    super(message);
  }
}
