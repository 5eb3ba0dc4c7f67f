/*
 * Supplies duplicate-user search algorithms for Google authentication. The algorithms getter
 * queries every XdGoogleAuthModule entity and emits two algorithms for each one: email matching
 * first, then email-plus-username matching. The list is rebuilt on every read, so it reflects the
 * modules stored at that moment.
 */
package jetbrains.jetpass.auth.module.google.dnq.findUserDuplicates

import jetbrains.jetpass.auth.module.google.dnq.xd.XdGoogleAuthModule
import jetbrains.jetpass.userManagement.persistence.merge.findDuplicates.FindDuplicateAuthSettingAlgorithm
import jetbrains.jetpass.userManagement.persistence.merge.findDuplicates.FindDuplicateAuthSettingEmailAlgorithm
import jetbrains.jetpass.userManagement.persistence.merge.findDuplicates.FindDuplicateAuthSettingEmailUsernameAlgorithm
import jetbrains.jetpass.userManagement.persistence.merge.findDuplicates.FindUserDuplicatesAlgorithm
import jetbrains.jetpass.userManagement.persistence.merge.findDuplicates.FindUserDuplicatesPlugin
import kotlinx.dnq.query.asSequence
import org.springframework.stereotype.Component

@Component
open class GoogleFindUserDuplicatesPlugin : FindUserDuplicatesPlugin() {
    override val name = "Google Authentication"

    /**
     * The size is twice the module count: three modules give six algorithms, and no modules give
     * an empty list.
     */
    override val algorithms: List<FindUserDuplicatesAlgorithm>
        get() = XdGoogleAuthModule.all().asSequence().flatMap {
            sequenceOf<FindDuplicateAuthSettingAlgorithm>(
                FindDuplicateAuthSettingEmailAlgorithm(it),
                FindDuplicateAuthSettingEmailUsernameAlgorithm(it)
            )
        }.toList()
}
