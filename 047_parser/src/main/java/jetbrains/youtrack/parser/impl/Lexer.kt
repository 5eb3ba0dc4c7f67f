/*
 * Splits a string into space runs, single punctuation characters and word tokens, and reports each
 * one to a LexerListener. parse scans the input once and classifies every character; the state
 * machine then runs enter and exit hooks that read current and wordStart. current is the scan
 * index and wordStart marks where the open space or word run began. After the loop, eol flushes
 * the last run and leaves the lexer FINISHED, so a second parse emits nothing.
 */
package jetbrains.youtrack.parser.impl

class Lexer(private val input: String?, private val lexerListener: LexerListener) {
  enum class State {
    PARSING,
    READING_SPACES,
    READING_PUNCTUATIONS,
    READING_WORD,
    FINISHED
  }

  /**
   * Starts as READING_SPACES; PARSING serves as an umbrella value in isInState.
   */
  private var state: State

  var current = 0
  var wordStart = 0
  private var lineBreakAsSpace = false

  /**
   * Sets wordStart to 0, so leading whitespace is measured from the start of the input.
   */
  init {
    this.current = 0
    enterParsingReadingSpaces()
    this.state = State.READING_SPACES
  }

  fun pushSpace(start: Int, end: Int) {
    lexerListener.space(start, end)
  }

  /**
   * Emits the substring from start up to, but not including, end; nothing is sent when input is
   * null.
   */
  fun pushToken(start: Int, end: Int) {
    input?.let { lexerListener.token(input.substring(start, end), start, end) }
  }

  fun pushPunctuation(start: Int, end: Int) {
    input?.let { lexerListener.punctuation(input.substring(start, end), start, end) }
  }

  private fun pushEOL() {
    lexerListener.eol(current)
  }

  fun setLineBreakAsSpace(value: Boolean) {
    lineBreakAsSpace = value
  }

  /**
   * Each punctuation character is reported on its own, and any open space or word run is flushed
   * first. Example "a,,b" gives token a at 0 to 1, punctuation at 1 to 2, punctuation at 2 to 3,
   * then token b at 3 to 4.
   */
  fun punctuation() {
    when (state) {
      State.READING_SPACES -> {
        exitParsingReadingSpaces()
        state = State.READING_PUNCTUATIONS
        enterParsingReadingPunctuations()
      }

      State.READING_PUNCTUATIONS -> {
        state = State.READING_PUNCTUATIONS
        enterParsingReadingPunctuations()
      }

      State.READING_WORD -> {
        exitParsingReadingWord()
        state = State.READING_PUNCTUATIONS
        enterParsingReadingPunctuations()
      }

      else -> {}
    }
  }

  /**
   * Repeated whitespace stays in READING_SPACES with no action, so one space run grows until
   * another kind of character flushes it.
   */
  fun space() {
    when (state) {
      State.READING_PUNCTUATIONS -> {
        state = State.READING_SPACES
        enterParsingReadingSpaces()
      }
      State.READING_WORD -> {
        exitParsingReadingWord()
        state = State.READING_SPACES
        enterParsingReadingSpaces()
      }
      else -> {}
    }
  }

  /**
   * Coming from punctuation, nothing needs flushing, because punctuation is emitted as soon as it
   * is entered; repeated word characters keep growing the same token.
   */
  fun other() {
    when (state) {
      State.READING_SPACES -> {
        exitParsingReadingSpaces()
        state = State.READING_WORD
        enterParsingReadingWord()
      }
      State.READING_PUNCTUATIONS -> {
        state = State.READING_WORD
        enterParsingReadingWord()
      }
      else -> {}
    }
  }

  /**
   * Flushes the open run, then reports current, which equals the input length after parse (0 for
   * null or empty input); trailing punctuation was already emitted.
   */
  fun eol() {
    when (state) {
      State.PARSING -> {
        pushEOL()
        state = State.FINISHED
      }
      State.READING_SPACES -> {
        exitParsingReadingSpaces()
        pushEOL()
        state = State.FINISHED
      }
      State.READING_PUNCTUATIONS -> {
        pushEOL()
        state = State.FINISHED
      }
      State.READING_WORD -> {
        exitParsingReadingWord()
        pushEOL()
        state = State.FINISHED
      }
      else -> {}
    }
  }

  fun parse() {

    // Null or empty input skips the loop, but eol still runs, so the listener always gets an eol
    // call.
    if (input != null && input.length > 0) {
      var char = '\u0000'
      while (current < input.length) {
        char = input[current]
        // A newline becomes whitespace only if setLineBreakAsSpace(true) was called before parse;
        // otherwise it is its own punctuation token.
        if (char == '\n') {
          if (lineBreakAsSpace) {
            space()
          } else {
            punctuation()
          }
        } else if (char <= ' ') {
          space()
        } else if (char >= '!' && char <= ')') {
          punctuation()
        } else if (char >= '+' && char <= '/') {
          punctuation()
        } else if (char >= ':' && char <= '>') {
          punctuation()
        } else if (char >= '@' && char <= '@') {
          punctuation()
        } else if (char >= '[' && char <= '`') {
          punctuation()
        } else if (char >= '{' && char <= '~') {
          punctuation()
        } else {
          other()
        }
        // Incremented only after dispatch, so the hooks see current as the index of the character
        // that caused the change, and each run ends just before that index.
        current++
      }
    }

    eol()
  }

  /**
   * FINISHED matches only FINISHED, so asking for PARSING tells whether the scan is still open.
   */
  fun isInState(state: State): Boolean {
    if (this.state == state) {
      return true
    }
    // PARSING covers every reading sub-state
    when (state) {
      State.PARSING ->
        return when (this.state) {
          State.READING_SPACES -> true
          State.READING_PUNCTUATIONS -> true
          State.READING_WORD -> true
          else -> false
        }
      else -> return false
    }
  }

  private fun enterParsingReadingSpaces() {
    this.wordStart = this.current
  }

  private fun exitParsingReadingSpaces() {
    // Skips zero-length runs, for example when input starts with a word or punctuation.
    if (current != wordStart) {
      pushSpace(wordStart, current)
    }
  }

  private fun enterParsingReadingPunctuations() {
    pushPunctuation(current, current + 1)
  }

  private fun enterParsingReadingWord() {
    this.wordStart = this.current
  }

  /**
   * Needs no empty check: a word starts on a character, so current is past wordStart whenever it
   * exits.
   */
  private fun exitParsingReadingWord() {
    pushToken(wordStart, current)
  }
}
