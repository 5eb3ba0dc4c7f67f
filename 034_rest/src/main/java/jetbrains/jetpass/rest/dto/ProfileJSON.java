/*
 * Groups a user's avatar, verified and unverified email, Jabber account and locale behind the
 * Profile interface. Each part is a separate nested DTO returned as stored; a null part is left
 * out of the JSON.
 */
package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import jetbrains.jetpass.api.authority.Profile;

/**
 * A user's picture, contacts and locale.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ProfileJSON implements Profile {
  private AvatarJSON avatar;
  private EmailJSON email;
  /**
   * Independent of email: setting one never touches the other, so a profile can carry both, either
   * or neither.
   */
  private EmailJSON unverifiedEmail;
  private JabberJSON jabber;
  private LocaleJSON locale;

  @Override
  public AvatarJSON getAvatar() {
    return avatar;
  }

  public void setAvatar(AvatarJSON avatar) {
    this.avatar = avatar;
  }

  @Override
  public EmailJSON getEmail() {
    return email;
  }

  public void setEmail(EmailJSON email) {
    this.email = email;
  }

  @Override
  public EmailJSON getUnverifiedEmail() {
    return unverifiedEmail;
  }

  public void setUnverifiedEmail(EmailJSON unverifiedEmail) {
    this.unverifiedEmail = unverifiedEmail;
  }

  @Override
  public JabberJSON getJabber() {
    return jabber;
  }

  public void setJabber(JabberJSON jabber) {
    this.jabber = jabber;
  }

  @Override
  public LocaleJSON getLocale() {
    return locale;
  }

  public void setLocale(LocaleJSON locale) {
    this.locale = locale;
  }
}
