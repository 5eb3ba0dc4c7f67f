/*
 * Registers a Spring component that gives the duplicate-user search a plugin named "Core JetPass
 * Authentication" and the algorithms it runs. The algorithms getter builds a new list of six new
 * algorithm objects on every read, so callers never share instances between reads. Three of the
 * algorithms are built with XdCoreAuthModule.instance, which ties their search to the core module.
 */
package jetbrains.jetpass.auth.module.core.dnq.findUserDuplicates

import jetbrains.jetpass.auth.module.core.dnq.xd.XdCoreAuthModule
import jetbrains.jetpass.userManagement.persistence.dnq.XdLoginUserDetails
import jetbrains.jetpass.userManagement.persistence.merge.findDuplicates.FindDuplicateAuthSettingEmailAlgorithm
import jetbrains.jetpass.userManagement.persistence.merge.findDuplicates.FindDuplicateAuthSettingEmailUsernameAlgorithm
import jetbrains.jetpass.userManagement.persistence.merge.findDuplicates.FindDuplicateLoginAlgorithm
import jetbrains.jetpass.userManagement.persistence.merge.findDuplicates.FindDuplicateNameBaseAlgorithm
import jetbrains.jetpass.userManagement.persistence.merge.findDuplicates.FindDuplicateProfileEmailAlgorithm
import jetbrains.jetpass.userManagement.persistence.merge.findDuplicates.FindDuplicateVisibleNamePlugin
import jetbrains.jetpass.userManagement.persistence.merge.findDuplicates.FindUserDuplicatesAlgorithm
import jetbrains.jetpass.userManagement.persistence.merge.findDuplicates.FindUserDuplicatesPlugin
import org.springframework.stereotype.Component

@Component
open class CoreFindUserDuplicatesPlugin() : FindUserDuplicatesPlugin() {

    override val name: String = "Core JetPass Authentication"

    override val algorithms: List<FindUserDuplicatesAlgorithm>
        get() {
            return listOf(
                    FindDuplicateVisibleNamePlugin(),
                    FindDuplicateProfileEmailAlgorithm(),
                    FindDuplicateLoginAlgorithm(),
                    FindDuplicateAuthSettingEmailAlgorithm(XdCoreAuthModule.instance),
                    FindDuplicateAuthSettingEmailUsernameAlgorithm(XdCoreAuthModule.instance),
                    FindDuplicateNameBaseAlgorithm(XdCoreAuthModule.instance, XdLoginUserDetails, { it.login })
            )
        }
}
