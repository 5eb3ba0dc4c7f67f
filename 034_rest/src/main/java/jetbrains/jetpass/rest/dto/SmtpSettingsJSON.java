/*
 * Carries the hub's mail-sending settings as one settings kind, so it also inherits the settings
 * slots and id fields of SettingsJSON. Flags and numbers are stored boxed, so an unset value stays
 * null and is left out of the JSON, while the interface getters turn null into false or 0. A
 * client can write the password, but it is never sent back.
 */
package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import jetbrains.jetpass.api.settings.SMTPSettings;

/**
 * How the hub sends email.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SmtpSettingsJSON extends SettingsJSON implements SMTPSettings {
  @JsonProperty
  private Boolean enabled;
  private KeyStoreJSON keyStore;
  private String host;
  @JsonProperty
  private Integer port;
  private String protocol;
  private String from;
  private String login;
  private String password;
  private Boolean passwordDefined;

  @Override
  @JsonIgnore
  public boolean isEnabled() {
    return Boolean.TRUE.equals(enabled);
  }

  public void setEnabled(Boolean enabled) {
    this.enabled = enabled;
  }

  @Override
  public KeyStoreJSON getKeyStore() {
    return keyStore;
  }

  public void setKeyStore(KeyStoreJSON keyStore) {
    this.keyStore = keyStore;
  }

  @Override
  public String getHost() {
    return host;
  }

  public void setHost(String host) {
    this.host = host;
  }

  @Override
  @JsonIgnore
  public int getPort() {
    // An unset port reads as 0; for example, input JSON with no port gives getPort() 0.
    return port != null ? port : 0;
  }

  public void setPort(Integer port) {
    this.port = port;
  }

  @Override
  public String getProtocol() {
    return protocol;
  }

  public void setProtocol(String protocol) {
    this.protocol = protocol;
  }

  @Override
  public String getFrom() {
    return from;
  }

  public void setFrom(String from) {
    this.from = from;
  }

  @Override
  public String getLogin() {
    return login;
  }

  public void setLogin(String login) {
    this.login = login;
  }

  /**
   * WRITE_ONLY lets Jackson read a password from input but keeps it out of every output;
   * passwordDefined is a separate property that is read and written normally.
   */
  @Override
  @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public Boolean getPasswordDefined() {
    return passwordDefined;
  }

  public void setPasswordDefined(Boolean passwordDefined) {
    this.passwordDefined = passwordDefined;
  }
}
