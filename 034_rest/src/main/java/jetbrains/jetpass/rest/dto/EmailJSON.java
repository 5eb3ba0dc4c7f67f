/*
 * Adds an email address to the verified flag inherited from ContactJSON; the address is a plain
 * string, null when unset and then omitted from the output.
 */
package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import jetbrains.jetpass.api.authority.profile.EmailContact;

/**
 * An email address of a user.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class EmailJSON extends ContactJSON implements EmailContact {
  private String email;

  @Override
  public String getEmail() {
    return email;
  }

  public void setEmail(String email) {
    this.email = email;
  }
}
