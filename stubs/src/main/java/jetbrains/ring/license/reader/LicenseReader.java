// Stand-in for the licence library's LicenseReader. The real reader verifies a key's signature
// with the maker's public key, which this build does not have, so this stand-in cannot verify any
// key and refuses every one; it never makes a licence.
package jetbrains.ring.license.reader;

import jetbrains.ring.license.License;

public class LicenseReader {
  public License read(String licenseName, String licenseKey) {
    if (licenseName == null || licenseName.trim().isEmpty()) {
      throw new EmptyLicenseNameException("Licence user name is empty");
    }
    throw new InvalidLicenseSignatureException("The licence key cannot be verified");
  }
}
