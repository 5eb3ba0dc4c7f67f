package jetbrains.jetpass.dao.dnq.api.authority

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserDetails
import kotlinx.dnq.query.asSequence

/**
 * Return identities of the [XdBaseUserDetails] from the details and its history.
 */
internal object UserDetailIds : (XdBaseUserDetails) -> Sequence<String> {
    /**
     * The current uuid always comes first, followed by each history entry's uuid in history order.
     */
    override fun invoke(details: XdBaseUserDetails): Sequence<String> =
        sequenceOf(details.uuid) + details.history.asSequence().map { it.uuid }
}
