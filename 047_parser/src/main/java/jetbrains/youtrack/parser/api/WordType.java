/*
 * Kinds of word a word list holds: spaces, punctuation or tokens.
 */
package jetbrains.youtrack.parser.api;

public enum WordType {
  SPACE,
  PUNCTUATION,
  TOKEN;
}
