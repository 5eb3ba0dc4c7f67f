/*
 * A word of parsed text with its type, text and offsets.
 */
package jetbrains.youtrack.parser.api;

public interface IWord {
  int getStartOffset();

  int getEndOffset();

  WordType getType();

  String getWord();

  boolean containsPosition(int position);
}
