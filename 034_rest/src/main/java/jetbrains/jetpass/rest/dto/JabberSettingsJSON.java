/*
 * Holds how the hub connects to a Jabber server: an enabled flag, host, port, service name, SASL
 * switch, login and password. The boolean and port fields are boxed and written as stored, and the
 * interface getters give false or 0 when they are unset. The password is accepted on input but
 * never written out. A separate passwordDefined flag is an ordinary property.
 */
package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import jetbrains.jetpass.api.settings.JabberSettings;

/**
 * How the hub sends Jabber messages.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class JabberSettingsJSON extends SettingsJSON implements JabberSettings {
  @JsonProperty
  private Boolean enabled;
  private String host;
  @JsonProperty
  private Integer port;
  private String serviceName;
  @JsonProperty
  private Boolean SASLEnabled;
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
  public String getHost() {
    return host;
  }

  public void setHost(String host) {
    this.host = host;
  }

  @Override
  @JsonIgnore
  public int getPort() {
    // Null gives 0 and 5222 gives 5222, so callers of getPort cannot tell an unset port from an
    // explicit 0.
    return port != null ? port : 0;
  }

  public void setPort(Integer port) {
    this.port = port;
  }

  @Override
  public String getServiceName() {
    return serviceName;
  }

  public void setServiceName(String serviceName) {
    this.serviceName = serviceName;
  }

  @Override
  @JsonIgnore
  public boolean isSASLEnabled() {
    return Boolean.TRUE.equals(SASLEnabled);
  }

  public void setSASLEnabled(Boolean SASLEnabled) {
    this.SASLEnabled = SASLEnabled;
  }

  @Override
  public String getLogin() {
    return login;
  }

  public void setLogin(String login) {
    this.login = login;
  }

  /**
   * WRITE_ONLY makes Jackson set the password from incoming JSON but skip it when serializing,
   * even when it is non-null.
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
