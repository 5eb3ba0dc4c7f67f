/*
 * Describes one group of users judged alike: the shared login, name, email and Jabber values, a
 * banned flag, and the member users, each with the fields that matched. Null fields are dropped
 * from the output.
 */
package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import java.util.List;

/**
 * Users that seem to be one person, and what they share.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DuplicateUserClusterJSON {
  private String login;
  private String name;
  private String email;
  private String jabber;
  private Boolean banned;
  /**
   * A List, unlike the Iterable fields elsewhere, so code can index or count members directly; the
   * setter keeps the reference it is given.
   */
  private List<DuplicateUserJSON> users;

  public String getLogin() {
    return login;
  }

  public void setLogin(String login) {
    this.login = login;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getEmail() {
    return email;
  }

  public void setEmail(String email) {
    this.email = email;
  }

  public String getJabber() {
    return jabber;
  }

  public void setJabber(String jabber) {
    this.jabber = jabber;
  }

  public Boolean isBanned() {
    return banned;
  }

  public void setBanned(Boolean banned) {
    this.banned = banned;
  }

  public List<DuplicateUserJSON> getUsers() {
    return users;
  }

  public void setUsers(List<DuplicateUserJSON> users) {
    this.users = users;
  }
}
