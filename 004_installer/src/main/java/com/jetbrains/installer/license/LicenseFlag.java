/*
 * Names single-bit masks for license options and tests whether a flag word has a given bit set.
 * For example, HTTPS_ENABLED.checkFlag(0x14) is true, because 0x14 & 0x10 is nonzero.
 */
package com.jetbrains.installer.license;

public enum LicenseFlag {

  LDAP_INTEGRATION(0x1),
  HOSTED_SOLUTION(0x2),
  CHANGE_LOGO_FORBIDDEN(0x4),
  BAN_GUEST_FORBIDDEN(0x8),
  HTTPS_ENABLED(0x10),
  TRACKER_DISABLED(0x20),
  AGILE_DISABLED(0x40);

  private final long bitMask;

  LicenseFlag(int bitMask) {
    this.bitMask = bitMask;
  }

  public boolean checkFlag(long flags) {
    return (flags & bitMask) != 0;
  }

  public long getBitMask() {
    return bitMask;
  }
}
