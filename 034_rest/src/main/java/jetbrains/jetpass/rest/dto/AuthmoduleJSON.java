/*
 * Jackson-mapped base form of a login module: a name and a disabled flag on top of what UuidJSON
 * maps. The type property names the concrete class when reading and writing, and JSON without that
 * property is read as this class itself.
 */
package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import jetbrains.jetpass.api.authority.module.AuthModule;

/**
 * A way to log in.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type", defaultImpl = AuthmoduleJSON.class)
public class AuthmoduleJSON extends UuidJSON implements AuthModule {
  private String name;
  /**
   * Mapped through the field while the is-getter is excluded. Null means the flag was not sent.
   */
  @JsonProperty
  private Boolean disabled;

  @Override
  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  @Override
  @JsonIgnore
  public Boolean isDisabled() {
    return disabled;
  }

  public void setDisabled(Boolean disabled) {
    this.disabled = disabled;
  }
}
