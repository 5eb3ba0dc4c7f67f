/*
 * Holds an ordered, non-empty set of license fields that a product displays, and renders their
 * labels comma-separated. The shared constants are built with union, which changes and returns the
 * receiver. As a result, YOUTRACK_FIELDS and HUB_FIELDS list their product-specific fields first
 * and the common ones after, in insertion order.
 */
package com.jetbrains.installer.license;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class FieldPartial {
  public static final FieldPartial COMMON_FIELDS = new FieldPartial(LicenseField.LICENSE_TYPE, LicenseField.PRODUCT_TYPE, LicenseField.EXPIRATION_TIME,
          LicenseField.RENEWAL_TIME, LicenseField.MAX_USERS, LicenseField.MAJOR_VERSION);
  public static final FieldPartial YOUTRACK_FIELDS = new FieldPartial(
          LicenseField.MAX_ISSUES, LicenseField.MAX_PROJECTS, LicenseField.CAN_CHANGE_LOGO, LicenseField.BUILD_NUMBER).union(COMMON_FIELDS);
  public static final FieldPartial HUB_FIELDS = new FieldPartial(LicenseField.BUILD_NUMBER).union(COMMON_FIELDS);

  private final Set<LicenseField> fields;

  public FieldPartial(LicenseField... fields) {
    this(convertArrayToSet(fields));
  }

  public FieldPartial(Set<LicenseField> fields) {
    if (fields.isEmpty()) {
      throw new IllegalArgumentException("Fields can't be empty");
    }
    // The given set is stored as is, so later changes to it by the caller, or through union, show
    // up here.
    this.fields = fields;
  }

  public Set<LicenseField> getFields() {
    return fields;
  }

  /**
   * Changes this instance's own set rather than making a new one; calling union on a shared
   * constant such as COMMON_FIELDS would change it for every product that uses it.
   */
  public FieldPartial union(FieldPartial that) {
    this.fields.addAll(that.getFields());
    return this;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    boolean first = true;
    for (LicenseField field : fields) {
      if (!first) {
        builder.append(',');
      }
      first = false;
      builder.append(field.getName());
    }
    return builder.toString();
  }

  private static Set<LicenseField> convertArrayToSet(LicenseField[] arr) {
    // LinkedHashSet keeps argument order and drops duplicates, so (MAX_USERS, MAX_USERS) gives one
    // entry; an empty array gives an empty set, which the constructor rejects.
    Set<LicenseField> set = new LinkedHashSet<LicenseField>(arr.length);
    Collections.addAll(set, arr);
    return set;
  }
}
