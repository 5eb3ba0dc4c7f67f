/*
 * Adds a Jabber address to the verified flag from ContactJSON; the address is a plain string,
 * omitted from the output when null.
 */
package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import jetbrains.jetpass.api.authority.profile.JabberContact;

/**
 * A Jabber account of a user.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class JabberJSON extends ContactJSON implements JabberContact {
  private String jabber;

  @Override
  public String getJabber() {
    return jabber;
  }

  public void setJabber(String jabber) {
    this.jabber = jabber;
  }
}
