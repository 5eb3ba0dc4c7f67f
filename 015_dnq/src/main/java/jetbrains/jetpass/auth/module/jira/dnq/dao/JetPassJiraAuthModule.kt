/*
 * Wraps a stored Jira auth module entity as the JiraAuthModule API type; all behaviour comes from
 * the external-password module base class, which receives the entity and DAO container.
 */
package jetbrains.jetpass.auth.module.jira.dnq.dao

import jetbrains.jetpass.auth.module.jira.dnq.xd.XdJiraAuthModule
import jetbrains.jetpass.auth.module.jira.rest.client.api.JiraAuthModule
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.authModule.JetPassExternalPasswordAuthModule

class JetPassJiraAuthModule(xdModule: XdJiraAuthModule, container: JetPassDAOContainer) :
    JetPassExternalPasswordAuthModule<XdJiraAuthModule>(xdModule, container),
    JiraAuthModule {
}
