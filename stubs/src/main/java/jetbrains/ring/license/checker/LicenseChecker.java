// Stand-in for the licence library's LicenseChecker: the checks of a read licence against the
// running application.
package jetbrains.ring.license.checker;

public interface LicenseChecker {
  void checkExpiration();

  void checkUpgradeExpiration();

  void checkHosted();

  void checkProduct();

  void checkMinorVersion();
}
