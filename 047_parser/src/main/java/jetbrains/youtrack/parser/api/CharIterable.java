/*
 * Abstracts a character sequence that can be walked forward or backward, each walk through its own
 * CharIterator.
 */
package jetbrains.youtrack.parser.api;

public interface CharIterable {
  CharIterator iterator();

  CharIterator reverseIterator();

  @Override
  String toString();

  /**
   * Shared empty instance: both iterators are empty and the text is "".
   */
  CharIterable EMPTY = new CharIterable() {
    public CharIterator iterator() {
      return CharIterator.EMPTY;
    }

    public CharIterator reverseIterator() {
      return CharIterator.EMPTY;
    }

    public String toString() {
      return "";
    }
  };
}
