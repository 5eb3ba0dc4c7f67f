/*
 * Wraps a license's product id as a known product type, or as an unknown product that keeps the
 * raw id. Each type carries the FieldPartial that decides which license fields are shown for it,
 * and getFieldsToShow passes that choice on. Unknown ids fall back to the common fields.
 * parseProductType is the only way to create an instance.
 */
package com.jetbrains.installer.license;

public class ProductInfo {
  public enum ProductType {
    /**
     * ANY uses Integer.MAX_VALUE as its id, so only a product id equal to that value parses to it.
     */
    ANY(Integer.MAX_VALUE, "Unlimited", FieldPartial.COMMON_FIELDS),
    YOUTRACK(0, "YouTrack", FieldPartial.YOUTRACK_FIELDS),
    UPSOURCE(1, "Upsource", FieldPartial.COMMON_FIELDS),
    HUB(2, "Hub", FieldPartial.HUB_FIELDS),
    UNKNOWN(-1, "Unknown", FieldPartial.COMMON_FIELDS);


    private final int id;
    private final String name;
    /**
     * Several types share the same FieldPartial instance; changing one type's set changes the
     * others too.
     */
    private FieldPartial fieldsToShow;

    ProductType(int id, String name, FieldPartial fieldsToShow) {
      this.id = id;
      this.name = name;
      this.fieldsToShow = fieldsToShow;
    }

    public int getId() {
      return id;
    }

    public String getName() {
      return name;
    }

    public FieldPartial getFieldsToShow() {
      return fieldsToShow;
    }
  }

  private int licenseProductId;
  private ProductType type;

  public static ProductInfo parseProductType(int build) {
    for (ProductType buildNumberType : ProductType.values()) {
      // UNKNOWN's id -1 is left out of matching, so every unmatched id, -1 included, becomes
      // UNKNOWN with that raw id. For example, 2 gives HUB, and 7 gives UNKNOWN shown as "Product
      // #7".
      if (buildNumberType != ProductType.UNKNOWN && buildNumberType.getId() == build) {
        return new ProductInfo(buildNumberType);
      }
    }
    return new ProductInfo(build);
  }

  private ProductInfo(ProductType type) {
    this(type.getId(), type);
  }

  private ProductInfo(int licenseProductId) {
    this(licenseProductId, ProductType.UNKNOWN);
  }

  private ProductInfo(int licenseProductId, ProductType type) {
    this.licenseProductId = licenseProductId;
    this.type = type;
  }

  @Override
  public String toString() {
    if (getType() == ProductType.UNKNOWN) {
      return "Product #" + getLicenseProductId();
    }
    else {
      return type.getName();
    }
  }

  public int getLicenseProductId() {
    return licenseProductId;
  }

  public ProductType getType() {
    return type;
  }

  public FieldPartial getFieldsToShow() {
    return type.getFieldsToShow();
  }
}
