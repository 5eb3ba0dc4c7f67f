/*
 * Root of the JSON password types, where the "type" property names the subclass to read. When the
 * id is missing, Jackson builds a plain PasswordJSON that carries only oldValue.
 */
package jetbrains.jetpass.auth.module.core.rest.client.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import jetbrains.jetpass.auth.module.core.rest.client.api.Password;

/**
 * A new password, with the old one when a user changes their own.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type", defaultImpl = PasswordJSON.class)
public class PasswordJSON implements Password {
  private String oldValue;

  @Override
  public String getOldValue() {
    return oldValue;
  }

  public void setOldValue(String oldValue) {
    this.oldValue = oldValue;
  }
}
