// Stand-in for the licence library's Product: the products a licence can be for, by type number.
package jetbrains.ring.license;

public enum Product {
  YOUTRACK(0), UPSOURCE(1), HUB(2);

  private final int type;

  Product(int type) {
    this.type = type;
  }

  public int getType() {
    return type;
  }

  public static Product valueOf(int type) {
    for (Product product : values()) {
      if (product.type == type) {
        return product;
      }
    }
    throw new IllegalArgumentException("Unknown product type: " + type);
  }
}
