/*
 * Carries the integer code that confirms two-factor authentication; it is boxed, so a missing code
 * reads as null rather than zero.
 */
package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * The code that confirms two-factor authentication.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Confirm2FAJSON {
  private Integer code;

  public Integer getCode() {
    return code;
  }

  public void setCode(Integer code) {
    this.code = code;
  }
}
