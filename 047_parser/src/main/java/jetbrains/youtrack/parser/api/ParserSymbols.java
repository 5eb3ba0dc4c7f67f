/*
 * Shared constants: the wildcard character and a one-space string.
 */
package jetbrains.youtrack.parser.api;

public interface ParserSymbols {
  char WILD_CARD = '*';
  String SPACE = " ";
}
