/*
 * Describes one completion for a query: the option text with its prefix and suffix, a description,
 * positions for the matched part, the caret and the span to replace, plus a group and an icon. It
 * is a plain holder with getters and setters and no logic, so every value reaches JSON exactly as
 * set.
 */
package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * A completion offered for a query.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class QuerySuggestItemJSON {
  /**
   * The text parts stay separate; nothing here joins prefix, option and suffix.
   */
  private String prefix;
  private String option;
  private String suffix;
  private String description;
  /**
   * The position fields are boxed Integers. Any left null is omitted from the JSON rather than
   * sent as 0, and no ordering such as matchingStart <= matchingEnd is enforced.
   */
  private Integer matchingStart;
  private Integer matchingEnd;
  private Integer caret;
  private Integer completionStart;
  private Integer completionEnd;
  private String group;
  private String icon;

  public String getPrefix() {
    return prefix;
  }

  public void setPrefix(String prefix) {
    this.prefix = prefix;
  }

  public String getOption() {
    return option;
  }

  public void setOption(String option) {
    this.option = option;
  }

  public String getSuffix() {
    return suffix;
  }

  public void setSuffix(String suffix) {
    this.suffix = suffix;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public Integer getMatchingStart() {
    return matchingStart;
  }

  public void setMatchingStart(Integer matchingStart) {
    this.matchingStart = matchingStart;
  }

  public Integer getMatchingEnd() {
    return matchingEnd;
  }

  public void setMatchingEnd(Integer matchingEnd) {
    this.matchingEnd = matchingEnd;
  }

  public Integer getCaret() {
    return caret;
  }

  public void setCaret(Integer caret) {
    this.caret = caret;
  }

  public Integer getCompletionStart() {
    return completionStart;
  }

  public void setCompletionStart(Integer completionStart) {
    this.completionStart = completionStart;
  }

  public Integer getCompletionEnd() {
    return completionEnd;
  }

  public void setCompletionEnd(Integer completionEnd) {
    this.completionEnd = completionEnd;
  }

  public String getGroup() {
    return group;
  }

  public void setGroup(String group) {
    this.group = group;
  }

  public String getIcon() {
    return icon;
  }

  public void setIcon(String icon) {
    this.icon = icon;
  }
}
