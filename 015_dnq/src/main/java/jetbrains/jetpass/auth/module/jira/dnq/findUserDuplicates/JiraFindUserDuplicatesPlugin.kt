/*
 * Supplies duplicate-user detection for Jira authentication by building three algorithms for every
 * stored Jira module: the email algorithm, the email-username algorithm and a name-base algorithm
 * keyed on the Jira user details' login. The getter rebuilds the list on every read, so it
 * reflects the modules present at that moment.
 */
package jetbrains.jetpass.auth.module.jira.dnq.findUserDuplicates

import jetbrains.jetpass.auth.module.jira.dnq.xd.XdJiraAuthModule
import jetbrains.jetpass.auth.module.jira.dnq.xd.XdJiraUserDetails
import jetbrains.jetpass.userManagement.persistence.merge.findDuplicates.FindDuplicateAuthSettingEmailAlgorithm
import jetbrains.jetpass.userManagement.persistence.merge.findDuplicates.FindDuplicateAuthSettingEmailUsernameAlgorithm
import jetbrains.jetpass.userManagement.persistence.merge.findDuplicates.FindDuplicateNameBaseAlgorithm
import jetbrains.jetpass.userManagement.persistence.merge.findDuplicates.FindUserDuplicatesAlgorithm
import jetbrains.jetpass.userManagement.persistence.merge.findDuplicates.FindUserDuplicatesPlugin

import kotlinx.dnq.query.asSequence

import org.springframework.stereotype.Component

@Component
class JiraFindUserDuplicatesPlugin : FindUserDuplicatesPlugin() {

    override val name = "Jira Authentication"

    override val algorithms: List<FindUserDuplicatesAlgorithm>
        get() {
            // Each module contributes its three algorithms together, so two modules yield six
            // entries, grouped in module order.
            return XdJiraAuthModule.all().asSequence().flatMap { module ->
                sequenceOf<FindUserDuplicatesAlgorithm>(
                    FindDuplicateAuthSettingEmailAlgorithm(module),
                    FindDuplicateAuthSettingEmailUsernameAlgorithm(module),
                    FindDuplicateNameBaseAlgorithm(module, XdJiraUserDetails) { it.login }
                )
            }.toList()
        }

}
