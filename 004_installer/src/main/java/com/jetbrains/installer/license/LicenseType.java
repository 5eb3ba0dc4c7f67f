/*
 * Maps a license's numeric type code to a named license kind with a display label.
 */
package com.jetbrains.installer.license;

enum LicenseType {
  COMMERCIAL(0, "Commercial"),
  FREE(1, "Free license"),
  TRIAL(2, "Trial license"),
  OPEN_SOURCE(3, "Open source license"),
  CLASSROOM(4, "Classroom license");

  private final long id;
  private final String name;

  LicenseType(int id, String name) {
    this.id = id;
    this.name = name;
  }

  public long getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  /**
   * Searches the values in order: codes 0 to 4 return the matching kind (for example, 2 gives
   * TRIAL), and any other code throws IllegalStateException instead of returning null.
   */
  public static LicenseType parseLicenseType(int licenseType) {
    for (LicenseType type : LicenseType.values()) {
      if (type.getId() == licenseType) {
        return type;
      }
    }
    throw new IllegalStateException("Unknown license type: " + licenseType);
  }
}
