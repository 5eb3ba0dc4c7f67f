/*
 * A word value holding its text, start and end offsets and an optional type; offsets default to 0
 * and the type to null.
 */
package jetbrains.youtrack.parser.impl

import jetbrains.youtrack.parser.api.IWord
import jetbrains.youtrack.parser.api.WordType

class Word(private val _word: String, private val _startOffset: Int = 0, private val _endOffset: Int = 0,
           private val _type: WordType? = null) : IWord {
  override fun getWord(): String? {
    return this._word
  }

  override fun getStartOffset(): Int {
    return this._startOffset
  }

  override fun getEndOffset(): Int {
    return this._endOffset
  }

  override fun getType(): WordType? {
    return this._type
  }

  override fun toString(): String {
    return this._word
  }

  /**
   * Both ends are inclusive, while the lexer's end offsets are exclusive. So a word spanning 0 to
   * 2 contains positions 0, 1 and 2.
   */
  override fun containsPosition(position: Int): Boolean {
    return getStartOffset() <= position && position <= getEndOffset()
  }
}
