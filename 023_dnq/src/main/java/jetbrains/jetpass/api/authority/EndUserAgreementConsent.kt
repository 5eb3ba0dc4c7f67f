package jetbrains.jetpass.api.authority

import java.util.Calendar

/**
 * A user's answer to the end user agreement of a given version.
 */
interface EndUserAgreementConsent {
    val isAccepted: Boolean
    /**
     * The major and minor version of the agreement this answer applies to.
     */
    val majorVersion: Int
    val minorVersion: Int
    val time: Calendar
    val revocationTime: Calendar?
    val address: String?
}
