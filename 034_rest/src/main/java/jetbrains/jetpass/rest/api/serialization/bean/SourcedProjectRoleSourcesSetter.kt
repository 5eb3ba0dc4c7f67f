/*
 * Stateless function object that takes a sourced project role DTO and a nullable iterable of role
 * source DTOs, and passes the iterable to setSources.
 */
package jetbrains.jetpass.rest.api.serialization.bean

import jetbrains.jetpass.rest.dto.ProjectRoleSourceJSON
import jetbrains.jetpass.rest.dto.SourcedProjectRoleJSON

internal object SourcedProjectRoleSourcesSetter : Function2<SourcedProjectRoleJSON, Iterable<ProjectRoleSourceJSON>?, Unit> {
  override fun invoke(b : SourcedProjectRoleJSON, v : kotlin.collections.Iterable<jetbrains.jetpass.rest.dto.ProjectRoleSourceJSON>?) {
    b.setSources(v)
  }
}
