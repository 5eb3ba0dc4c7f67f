/*
 * Represents a project with its name, icon URL and resources, on top of the identity from
 * UuidJSON.
 */
package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import jetbrains.jetpass.api.security.Project;
import jetbrains.jetpass.api.security.Resource;

/**
 * A project and its resources.
 */
@SuppressWarnings("unchecked")
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ProjectJSON extends UuidJSON implements Project {
  private String name;
  private String iconUrl;
  /**
   * Typed with ResourceJSON so the setter tells Jackson which class to build when reading.
   */
  private Iterable<ResourceJSON> resources;

  @Override
  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  @Override
  public String getIconUrl() {
    return iconUrl;
  }

  public void setIconUrl(String iconUrl) {
    this.iconUrl = iconUrl;
  }

  @Override
  public Iterable<Resource> getResources() {
    // The double cast works around generic invariance. It returns the same stored object, null
    // included, without copying or checking its elements.
    return (Iterable<Resource>) (Iterable<?>) resources;
  }

  public void setResources(Iterable<ResourceJSON> resources) {
    this.resources = resources;
  }
}
