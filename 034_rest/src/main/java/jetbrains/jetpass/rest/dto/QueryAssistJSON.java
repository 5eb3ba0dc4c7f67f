/*
 * Bundles a query string with a caret position, the style ranges that highlight it and the
 * suggestions offered. It is a plain DTO with no interface behind it.
 */
package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Highlighting and suggestions for a query being typed.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class QueryAssistJSON {
  private String query;
  /**
   * Boxed, so an absent caret stays null; no check ties it to the query length.
   */
  private Integer caret;
  private Iterable<QueryStyleRangeJSON> styleRanges;
  /**
   * Both lists are stored and returned as the same objects, without copies.
   */
  private Iterable<QuerySuggestItemJSON> suggestions;

  public String getQuery() {
    return query;
  }

  public void setQuery(String query) {
    this.query = query;
  }

  public Integer getCaret() {
    return caret;
  }

  public void setCaret(Integer caret) {
    this.caret = caret;
  }

  public Iterable<QueryStyleRangeJSON> getStyleRanges() {
    return styleRanges;
  }

  public void setStyleRanges(Iterable<QueryStyleRangeJSON> styleRanges) {
    this.styleRanges = styleRanges;
  }

  public Iterable<QuerySuggestItemJSON> getSuggestions() {
    return suggestions;
  }

  public void setSuggestions(Iterable<QuerySuggestItemJSON> suggestions) {
    this.suggestions = suggestions;
  }
}
