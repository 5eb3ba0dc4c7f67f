/*
 * Suggestion placeholder whose only data is its description text. Every other getter returns null,
 * 0 or false, and nothing can be changed after construction.
 */
package jetbrains.youtrack.parser.base;

public class SuggestItemSeparator implements SuggestItem {
  private String description; // separator's text

  public SuggestItemSeparator(String description) {
    this.description = description;
  }

  /**
   * Callers that take the length of the option, as SuggestItemImpl does, must check for null
   * first.
   */
  public String getOption() {
    return null;
  }

  public String getDescription() {
    return description;
  }

  public boolean isHtmlDescription() {
    return false;
  }

  public int getSuggestionType() {
    return 0;
  }

  public int getCompletionStart() {
    return 0;
  }

  public int getCompletionEnd() {
    return 0;
  }

  public int getMatchingStart() {
    return 0;
  }

  public int getMatchingEnd() {
    return 0;
  }

  public String getPrefix() {
    return null;
  }

  public String getSuffix() {
    return null;
  }

  /**
   * Fixed at 0 rather than computed from offsets as in SuggestItemImpl.
   */
  public int getCaretPosition() {
    return 0;
  }

  public boolean isComplete() {
    return false;
  }

  public String getGroup() {
    return null;
  }

  public String getIcon() {
    return null;
  }

  public String getAuxiliaryIcon() {
    return null;
  }
}
