/*
 * Adds a list of role sources to the project role fields of ProjectRoleJSON, carried as JSON.
 */
package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import jetbrains.jetpass.api.security.access.ProjectRoleSource;
import jetbrains.jetpass.api.security.access.SourcedProjectRole;

/**
 * A role held in a project, with where it comes from.
 */
@SuppressWarnings("unchecked")
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SourcedProjectRoleJSON extends ProjectRoleJSON implements SourcedProjectRole {
  private Iterable<ProjectRoleSourceJSON> sources;

  @Override
  public Iterable<ProjectRoleSource> getSources() {
    // The cast through Iterable<?> hands back the stored iterable itself under the interface's
    // element type; nothing is copied or checked per element.
    return (Iterable<ProjectRoleSource>) (Iterable<?>) sources;
  }

  public void setSources(Iterable<ProjectRoleSourceJSON> sources) {
    this.sources = sources;
  }
}
