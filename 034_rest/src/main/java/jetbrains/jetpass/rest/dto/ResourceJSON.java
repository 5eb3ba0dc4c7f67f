/*
 * Adds a key and a name to the identity inherited from UuidJSON, both returned exactly as set.
 */
package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import jetbrains.jetpass.api.security.Resource;

/**
 * A service's part of a project.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ResourceJSON extends UuidJSON implements Resource {
  /**
   * Both fields may be null; NON_NULL inclusion then leaves them out of the output.
   */
  private String key;
  private String name;

  @Override
  public String getKey() {
    return key;
  }

  public void setKey(String key) {
    this.key = key;
  }

  @Override
  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }
}
