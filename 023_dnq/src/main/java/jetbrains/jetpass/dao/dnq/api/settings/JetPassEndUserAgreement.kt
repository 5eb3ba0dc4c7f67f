/*
 * Exposes a stored end-user agreement record through the EndUserAgreement interface by reading
 * each property of the wrapped XdEndUserAgreement inside its own legacyTransactional block. No
 * values are cached, so every getter reads the entity again on each call.
 */
package jetbrains.jetpass.dao.dnq.api.settings

import java.util.Calendar

import jetbrains.jetpass.api.settings.EndUserAgreement
import jetbrains.jetpass.dao.dnq.api.toCalendar
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.dnq.XdEndUserAgreement

class JetPassEndUserAgreement(val xd: XdEndUserAgreement) : EndUserAgreement {

    override fun isEnabled(): Boolean {
        return legacyTransactional { xd.enabled }
    }

    override fun getText(): String? {
        return legacyTransactional { xd.text }
    }

    override fun getUrl(): String? {
        return legacyTransactional { xd.url }
    }

    override fun getMajorVersion(): Int {
        return legacyTransactional { xd.majorVersion }
    }

    override fun getMinorVersion(): Int {
        return legacyTransactional { xd.minorVersion }
    }

    /**
     * Not part of the EndUserAgreement interface; a null updateTime stays null, otherwise it is
     * converted with toCalendar.
     */
    fun getUpdateTime(): Calendar? {
        return legacyTransactional { xd.updateTime?.let {it.toCalendar()} }
    }

    override fun isRequiredForREST(): Boolean {
        return legacyTransactional { xd.requiredForREST }
    }
}
