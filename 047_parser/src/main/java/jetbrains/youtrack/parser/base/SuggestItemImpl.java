/*
 * Mutable completion suggestion, filled in through setters and read through the SuggestItem
 * getters. Most getters return their field exactly as it was set. getCaretPosition is the
 * exception: unless a caret was set explicitly, it derives one from completionStart, prefix,
 * option and suffix. setMultiValue swaps an alternate description into place, and toString renders
 * prefix, quoted option, suffix, quoted description and the completion range on one line.
 */
package jetbrains.youtrack.parser.base;

public class SuggestItemImpl implements SuggestItem {
  private String option;
  private String description;
  private boolean htmlDescription;
  /**
   * Not returned by any getter; it only reaches description through setMultiValue.
   */
  private String multiValueDescription;
  private int suggestType;
  private int completionStart;
  private int completionEnd;
  private int matchingStart;
  private int matchingEnd;
  private String prefix;
  private String suffix;
  /**
   * -1 means unset, so getCaretPosition computes the caret instead.
   */
  private int caretPosition = -1;
  /**
   * A new item is not complete until setComplete(true) is called.
   */
  private boolean complete = false;
  private String group;
  private String icon;
  private String auxiliaryIcon;


  public String getOption() {
    return this.option;
  }

  public void setOption(String info) {
    this.option = info;
  }

  public String getDescription() {
    return this.description;
  }

  public void setDescription(String info) {
    this.description = info;
  }

  public void setMultiValueDescription(String info) {
    this.multiValueDescription = info;
  }

  /**
   * Replaces description with the multi-value text when that text was set; if it is null,
   * description stays as it is. It can be called repeatedly with the same effect.
   */
  public void setMultiValue() {
    if (multiValueDescription != null) {
      this.description = this.multiValueDescription;
    }
  }

  public boolean isHtmlDescription() {
    return this.htmlDescription;
  }

  public void setHtmlDescription(boolean info) {
    this.htmlDescription = info;
  }

  public int getSuggestionType() {
    return this.suggestType;
  }

  public void setSuggestionType(int type) {
    this.suggestType = type;
  }

  public int getCompletionStart() {
    return this.completionStart;
  }

  public void setCompletionStart(int info) {
    this.completionStart = info;
  }

  public int getCompletionEnd() {
    return this.completionEnd;
  }

  public void setCompletionEnd(int info) {
    this.completionEnd = info;
  }

  public int getMatchingStart() {
    return this.matchingStart;
  }

  public void setMatchingStart(int info) {
    this.matchingStart = info;
  }

  public int getMatchingEnd() {
    return this.matchingEnd;
  }

  public void setMatchingEnd(int info) {
    this.matchingEnd = info;
  }

  public String getPrefix() {
    return this.prefix;
  }

  public void setPrefix(String info) {
    this.prefix = info;
  }

  public String getSuffix() {
    return this.suffix;
  }

  public void setSuffix(String info) {
    this.suffix = info;
  }

  /**
   * The caret lands after the inserted prefix, option and suffix. Example: completionStart 4,
   * prefix "(", option "abc" and suffix null give 4 + 1 + 3 + 0 = 8. A null or empty prefix or
   * suffix adds nothing, but option must be non-null, or length() throws.
   */
  public int getCaretPosition() {
    if (caretPosition != -1) return caretPosition;
    return completionStart + ((isNotEmptyCaretPrefix(this.prefix)) ? this.prefix.length() : 0) + this.option.length() + ((isNotEmptyCaretSuffix(this.suffix)) ? this.suffix.length() : 0);
  }

  /**
   * Passing -1 makes getCaretPosition compute the caret again.
   */
  public void setCaretPosition(int caret) {
    this.caretPosition = caret;
  }

  @Override
  public String toString() {
    // Example: prefix "(", option "abc", suffix ")", description "d" and range 4 to 7 render as
    // ("abc") - "d"[4:7].
    StringBuilder sb = new StringBuilder();

    if (isNotEmptyPrefix(prefix)) {
      sb.append(prefix);
    }
    // The option is always quoted; a null option prints as "null".
    sb.append("\"").append(this.getOption()).append("\"");

    if (isNotEmptySuffix(suffix)) {
      sb.append(suffix);
    }
    sb.append(" - \"").append(this.getDescription()).append("\"")
        .append("[").append(this.getCompletionStart()).append(":").append(this.getCompletionEnd()).append("]");

    return sb.toString();
  }


  @Override
  public boolean isComplete() {
    return complete;
  }

  public void setComplete(boolean atom) {
    complete = atom;
  }

  public String getGroup() {
    return group;
  }

  public void setGroup(String group) {
    this.group = group;
  }

  @Override
  public String getIcon() {
    return icon;
  }

  public void setIcon(String icon) {
    this.icon = icon;
  }

  @Override
  public String getAuxiliaryIcon() {
    return auxiliaryIcon;
  }

  public void setAuxiliaryIcon(String icon) {
    this.auxiliaryIcon = icon;
  }

  /**
   * All four helpers below apply the same test: the string is non-null and non-empty.
   */
  public static boolean isNotEmptyCaretPrefix(String prefix) {
    return (prefix != null && prefix.length() > 0);
  }

  public static boolean isNotEmptyCaretSuffix(String suffix) {
    return (suffix != null && suffix.length() > 0);
  }

  public static boolean isNotEmptyPrefix(String prefix) {
    return (prefix != null && prefix.length() > 0);
  }

  public static boolean isNotEmptySuffix(String suffix) {
    return (suffix != null && suffix.length() > 0);
  }
}
