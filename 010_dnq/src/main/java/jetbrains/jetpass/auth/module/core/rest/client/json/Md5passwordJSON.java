/*
 * JSON form of a pre-hashed MD5 password, carrying the hash and an optional salt. It is chosen by
 * the "type" property declared on PasswordJSON.
 */
package jetbrains.jetpass.auth.module.core.rest.client.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import jetbrains.jetpass.auth.module.core.rest.client.api.MD5Password;

/**
 * A password already hashed with MD5 over the salt and the password.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Md5passwordJSON extends PasswordJSON implements MD5Password {
  private String hashedValue;
  /**
   * May be null when the hash was made without a salt.
   */
  private String salt;

  @Override
  public String getHashedValue() {
    return hashedValue;
  }

  public void setHashedValue(String hashedValue) {
    this.hashedValue = hashedValue;
  }

  @Override
  public String getSalt() {
    return salt;
  }

  public void setSalt(String salt) {
    this.salt = salt;
  }
}
