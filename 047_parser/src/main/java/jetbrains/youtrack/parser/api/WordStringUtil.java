/*
 * Converts between word lists and text: it joins a range of words into one string or several,
 * splits text into words with flags for spaces and punctuation, and maps a caret offset to a start
 * offset.
 */
package jetbrains.youtrack.parser.api;

import java.util.List;

public interface WordStringUtil {
  String toString(List<IWord> wordList, int beginIndex);

  String toString(List<IWord> wordList, int beginIndex, int lastIndexIncluded);

  String toString(List<IWord> wordList, int beginIndex, int lastIndexIncluded, int whereToPreserveWords);

  String[] toStrings(List<IWord> wordList, int beginIndex, int lastIndexIncluded);

  int getStartOffset(List<IWord> wordList, int caretOffset);

  List<IWord> toWords(String wordString);

  List<IWord> toWords(String wordString, boolean parseSpaces, boolean parsePunctuation);
}
