package jetbrains.youtrack.parser.base;

import java.util.Collections;

import jetbrains.mps.internal.collections.runtime.Sequence;

/**
 * One completion entry; offsets refer to positions in the query text.
 */
public interface SuggestItem {
  String getOption();

  String getDescription();

  /**
   * @return true if the description contains HTML markup.
   */
  boolean isHtmlDescription();

  int getSuggestionType();

  int getCompletionStart();

  int getCompletionEnd();

  int getMatchingStart();

  int getMatchingEnd();

  String getPrefix();

  String getSuffix();

  int getCaretPosition();

  /**
   * if return true then this item terminate query string be itself
   *
   * @return
   */
  boolean isComplete();

  String getGroup();

  String getIcon();

  String getAuxiliaryIcon();

  /**
   * Shared empty result for callers that find no suggestions.
   */
  Iterable<SuggestItem> EMPTY = Sequence.fromIterable(Collections.<SuggestItem>emptyList());
}
