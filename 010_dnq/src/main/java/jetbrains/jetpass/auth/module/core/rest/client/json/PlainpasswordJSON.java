/*
 * JSON form of a password given as typed. It is chosen through the "type" property declared on
 * PasswordJSON.
 */
package jetbrains.jetpass.auth.module.core.rest.client.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import jetbrains.jetpass.auth.module.core.rest.client.api.PlainPassword;

/**
 * The password as typed.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class PlainpasswordJSON extends PasswordJSON implements PlainPassword {
  private String value;

  @Override
  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }
}
