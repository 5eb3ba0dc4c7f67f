/*
 * Top-level properties delegating to SpringUtils.bean, giving XdJiraAuthModule the DAO container
 * and the Jira client factory.
 */
@file:JvmName("XdJiraAuthModuleKt")

package jetbrains.jetpass.auth.module.jira.dnq.xd

import jetbrains.jetpass.auth.module.jira.dnq.client.JiraClientFactory
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.spring.SpringUtils

internal val daoContainer by SpringUtils.bean<JetPassDAOContainer>()

internal val jiraClientFactory by SpringUtils.bean<JiraClientFactory>()
