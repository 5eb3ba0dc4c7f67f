/*
 * Forward-only character cursor; call hasNext before next.
 */
package jetbrains.youtrack.parser.api;

public interface CharIterator {
  boolean hasNext();

  char next();

  CharIterator EMPTY = new CharIterator() {
    public boolean hasNext() {
      return false;
    }

    // There are no characters, so every call fails with index 0.
    public char next() {
      throw new StringIndexOutOfBoundsException(0);
    }
  };
}
