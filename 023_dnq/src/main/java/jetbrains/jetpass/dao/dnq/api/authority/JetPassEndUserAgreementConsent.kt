/*
 * Adapts a stored end-user agreement consent record to the EndUserAgreementConsent interface.
 * Every getter opens its own legacyTransactional block and reads the record again on each access,
 * with no caching, and converts stored times to Calendar.
 */
package jetbrains.jetpass.dao.dnq.api.authority

import java.util.Calendar

import jetbrains.jetpass.api.authority.EndUserAgreementConsent
import jetbrains.jetpass.dao.dnq.api.toCalendar
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.dnq.XdEndUserAgreementConsent

class JetPassEndUserAgreementConsent(val xd: XdEndUserAgreementConsent) : EndUserAgreementConsent {
    override val isAccepted: Boolean
        get() = legacyTransactional { xd.isAccepted }

    override val majorVersion: Int
        get() = legacyTransactional { xd.majorVersion }

    override val minorVersion: Int
        get() = legacyTransactional { xd.minorVersion }

    /**
     * The consent time must be set: a record without one makes this getter throw a
     * NullPointerException.
     */
    override val time: Calendar
        get() = legacyTransactional { xd.time!!.toCalendar() }

    /**
     * Stays null for a consent that has not been revoked.
     */
    override val revocationTime: Calendar?
        get() = legacyTransactional { xd.revocationTime?.toCalendar() }

    override val address: String?
        get() = legacyTransactional { xd.address }
}
