package jetbrains.charisma.customfields.rendering;

/**
 * The background and foreground colours a field value is shown with, as CSS colours; null where the
 * value has none.
 */
public final class FieldColor {
  /**
   * The shared instance for values without a colour. Both parts are null, and instances cannot
   * change, so it is safe to share.
   */
  public static final FieldColor NONE = new FieldColor(null, null);

  private final String bg;
  private final String fg;

  public FieldColor(String bg, String fg) {
    this.bg = bg;
    this.fg = fg;
  }

  public String bg() {
    return bg;
  }

  public String fg() {
    return fg;
  }
}
