// Stand-in for the licence library's EmptyLicenseNameException: the licence user name is empty.
package jetbrains.ring.license.reader;

import jetbrains.ring.license.InvalidLicenseException;

public class EmptyLicenseNameException extends InvalidLicenseException {
  public EmptyLicenseNameException(String message) {
    super(message);
  }
}
