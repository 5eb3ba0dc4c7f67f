// Stand-in for the licence library's LicenseType: the kinds of licence, by type number.
package jetbrains.ring.license;

public enum LicenseType {
  COMMERCIAL(0), FREE(1), TRIAL(2), OPEN_SOURCE(3), CLASSROOM(4);

  private final int type;

  LicenseType(int type) {
    this.type = type;
  }

  public int getType() {
    return type;
  }
}
