/*
 * Reports a duplicate-user search as a phase name and a progress count out of a total. The fields
 * are boxed, so missing parts stay null and are omitted.
 */
package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * How far a search for duplicate users is.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DuplicateSearchProgressJSON {
  private String phase;
  private Integer progress;
  /**
   * Nothing ties progress to total: for example, 30 of 120 is 25%, but a null or zero total is
   * passed through unchecked.
   */
  private Integer total;

  public String getPhase() {
    return phase;
  }

  public void setPhase(String phase) {
    this.phase = phase;
  }

  public Integer getProgress() {
    return progress;
  }

  public void setProgress(Integer progress) {
    this.progress = progress;
  }

  public Integer getTotal() {
    return total;
  }

  public void setTotal(Integer total) {
    this.total = total;
  }
}
