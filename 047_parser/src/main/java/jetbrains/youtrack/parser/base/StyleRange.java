/*
 * Holds a styled span of text, given as a start offset and a length, with a style class and a
 * title; the values are set only in the constructor.
 */
package jetbrains.youtrack.parser.base;

public class StyleRange {
  private int startOffset;
  private int length;
  private String styleClass;
  private String title;

  public StyleRange(int startOffset, int length, String styleClass, String title) {
    this.startOffset = startOffset;
    this.length = length;
    this.styleClass = styleClass;
    this.title = title;
  }

  public int getStartOffset() {
    return startOffset;
  }

  public int getLength() {
    return length;
  }

  public String getStyleClass() {
    return styleClass;
  }

  public String getTitle() {
    return title;
  }
}
