/*
 * Builds CharIterable views from a single char, from a CharSequence, or from a range of words
 * given by a start index and an included last index.
 */
package jetbrains.youtrack.parser.api;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface CharIterableFactory {
  CharIterable createSingletonCharIterable(char singletonChar);

  CharIterable createCharSequenceIterable(@NotNull CharSequence charSequence);

  CharIterable createWordsIterable(List<IWord> words, int beginWord, int lastWordIncluded);

  CharIterable createWordsIterable(List<IWord> words, int beginWord, int lastWordIncluded, int threshold);
}
