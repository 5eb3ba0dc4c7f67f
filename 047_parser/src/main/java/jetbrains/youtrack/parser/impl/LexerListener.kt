/*
 * Receives lexer output: tokens and punctuation with their text, spaces as offset ranges, and the
 * final input length.
 */
package jetbrains.youtrack.parser.impl

interface LexerListener {
  fun token(token: String, startOffset: Int, endOffset: Int)

  fun space(startOffset: Int, endOffset: Int)

  fun punctuation(token: String, startOffset: Int, endOffset: Int)

  fun eol(length: Int)
}
