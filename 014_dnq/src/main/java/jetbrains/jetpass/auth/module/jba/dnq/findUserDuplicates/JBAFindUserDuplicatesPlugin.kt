/*
 * Supplies the duplicate-user search with algorithms for JetBrains Account authentication modules.
 * For each stored XdJBAAuthModule, the algorithms getter creates three algorithms bound to that
 * module, the name-based one keyed on each details record's login.
 */
package jetbrains.jetpass.auth.module.jba.dnq.findUserDuplicates

import jetbrains.jetpass.auth.module.jba.dnq.xd.XdJBAAuthModule
import jetbrains.jetpass.auth.module.jba.dnq.xd.XdJBAUserDetails
import jetbrains.jetpass.userManagement.persistence.merge.findDuplicates.FindDuplicateAuthSettingEmailAlgorithm
import jetbrains.jetpass.userManagement.persistence.merge.findDuplicates.FindDuplicateAuthSettingEmailUsernameAlgorithm
import jetbrains.jetpass.userManagement.persistence.merge.findDuplicates.FindDuplicateNameBaseAlgorithm
import jetbrains.jetpass.userManagement.persistence.merge.findDuplicates.FindUserDuplicatesAlgorithm
import jetbrains.jetpass.userManagement.persistence.merge.findDuplicates.FindUserDuplicatesPlugin

import kotlinx.dnq.query.asSequence

import org.springframework.stereotype.Component

@Component
class JBAFindUserDuplicatesPlugin : FindUserDuplicatesPlugin() {
  override val name: String = "JetBrains Account Authentication"

  /**
   * A getter rather than a stored list, so each read queries the modules again and includes newly
   * added ones. No modules gives an empty list, and two modules give six algorithms, grouped by
   * module.
   */
  override val algorithms: List<FindUserDuplicatesAlgorithm> get() {
    return XdJBAAuthModule.all().asSequence().flatMap { sequenceOf(
        FindDuplicateAuthSettingEmailAlgorithm(it),
        FindDuplicateAuthSettingEmailUsernameAlgorithm(it),
        FindDuplicateNameBaseAlgorithm(it, XdJBAUserDetails, { it.login })
    )}.toList()
  }
}
