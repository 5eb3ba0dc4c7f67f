/*
 * JSON form of a password already hashed with SHA-256. It is chosen through the "type" property
 * declared on PasswordJSON and carries only the hash.
 */
package jetbrains.jetpass.auth.module.core.rest.client.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import jetbrains.jetpass.auth.module.core.rest.client.api.SHAPassword;

/**
 * A password already hashed with SHA-256.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ShapasswordJSON extends PasswordJSON implements SHAPassword {
  private String hashedValue;

  @Override
  public String getHashedValue() {
    return hashedValue;
  }

  public void setHashedValue(String hashedValue) {
    this.hashedValue = hashedValue;
  }
}
