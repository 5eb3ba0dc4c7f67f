/*
 * Within the given session, marks every password user details record whose passwordChangeRequired
 * is not already true as requiring a password change.
 */
package jetbrains.jetpass.auth.module.core.dnq.dao

import jetbrains.exodus.database.TransientStoreSession
import jetbrains.jetpass.userManagement.persistence.dnq.XdPasswordUserDetails
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.ne
import kotlinx.dnq.query.query

internal object RequirePasswordChange : (TransientStoreSession) -> Unit {
    override fun invoke(session: TransientStoreSession) {
        // Filtering out records already set to true limits the writes to those that change.
        XdPasswordUserDetails.query(
                XdPasswordUserDetails::passwordChangeRequired ne true
        ).asSequence().forEach { passwordUserDetails ->
            passwordUserDetails.passwordChangeRequired = true
        }
    }
}
