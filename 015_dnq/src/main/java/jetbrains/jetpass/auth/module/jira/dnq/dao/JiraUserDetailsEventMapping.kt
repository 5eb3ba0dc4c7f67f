/*
 * Supplies the event mapping for Jira user details as a function object: invoked with a type
 * descriptor builder, it applies only the shared user-details mapping and adds nothing
 * Jira-specific.
 */
package jetbrains.jetpass.auth.module.jira.dnq.dao

import jetbrains.jetpass.auth.module.jira.dnq.xd.XdJiraUserDetails
import jetbrains.jetpass.auth.module.jira.rest.client.api.JiraUserDetails
import jetbrains.jetpass.userManagement.persistence.event.mapping.TypeDescriptorBuilder
import jetbrains.jetpass.userManagement.persistence.event.mapping.mapUserDetails

internal object JiraUserDetailsEventMapping : (TypeDescriptorBuilder<XdJiraUserDetails, out JiraUserDetails>) -> Unit {
  override fun invoke(builder: TypeDescriptorBuilder<XdJiraUserDetails, out JiraUserDetails>) {
    builder.mapUserDetails()
  }
}
