/*
 * Collects lexer callbacks into an ordered list of Word objects, one for each token, space run or
 * punctuation character, in input order.
 */
package jetbrains.youtrack.parser.impl

import jetbrains.youtrack.parser.api.IWord
import jetbrains.youtrack.parser.api.WordType

class Tokenizer : LexerListener {

  /**
   * Nothing here clears the list, so reusing one Tokenizer keeps appending.
   */
  internal val result: MutableList<IWord> = ArrayList<IWord>()

  override fun token(token: String, startOffset: Int, endOffset: Int) {
    this.result.add(Word(token, startOffset, endOffset, WordType.TOKEN))
  }

  override fun space(startOffset: Int, endOffset: Int) {
    // The offsets keep the run's real extent, but the text is always a single space, whatever the
    // run contained or however long it was.
    this.result.add(Word(" ", startOffset, endOffset, WordType.SPACE))
  }

  override fun punctuation(token: String, startOffset: Int, endOffset: Int) {
    this.result.add(Word(token, startOffset, endOffset, WordType.PUNCTUATION))
  }

  override fun eol(length: Int) {
    // do nothing
  }
}
