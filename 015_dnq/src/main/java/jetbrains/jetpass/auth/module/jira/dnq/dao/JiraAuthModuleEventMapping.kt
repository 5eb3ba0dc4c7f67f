/*
 * Supplies the event mapping for Jira auth modules as a function object: invoked with a type
 * descriptor builder, it applies only the shared external-password module mapping and adds nothing
 * Jira-specific.
 */
package jetbrains.jetpass.auth.module.jira.dnq.dao

import jetbrains.jetpass.auth.module.jira.dnq.xd.XdJiraAuthModule
import jetbrains.jetpass.auth.module.jira.rest.client.api.JiraAuthModule
import jetbrains.jetpass.userManagement.persistence.event.mapping.TypeDescriptorBuilder
import jetbrains.jetpass.userManagement.persistence.event.mapping.mapExternalPasswordModule

internal object JiraAuthModuleEventMapping : (TypeDescriptorBuilder<XdJiraAuthModule, out JiraAuthModule>) -> Unit {
  override fun invoke(builder: TypeDescriptorBuilder<XdJiraAuthModule, out JiraAuthModule>) {
    builder.mapExternalPasswordModule()
  }
}
