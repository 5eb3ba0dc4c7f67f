/*
 * Adapts a persisted application password entity to the ApplicationPassword API. Each getter reads
 * its property from the entity inside legacyTransactional on every call rather than caching it.
 * The one value not taken from the entity is the plain password, which is held in memory from
 * construction.
 */
package jetbrains.jetpass.dao.dnq.api.authority.totp

import java.util.Calendar

import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.api.authority.totp.ApplicationPassword
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.toCalendar
import jetbrains.jetpass.dao.dnq.api.wrapIfCanReadOrNull
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.dnq.getPersistentID
import jetbrains.jetpass.userManagement.persistence.dnq.totp.XdApplicationPassword

class JetPassApplicationPassword(val xd: XdApplicationPassword,
                                 val container: JetPassDAOContainer,
                                 val plainPassword: String?) : ApplicationPassword {
    override fun getId(): String = legacyTransactional { xd.getPersistentID() }

    override fun getName(): String = legacyTransactional { xd.name }

    /**
     * Returns the plainPassword given to the constructor, not anything stored in the entity; it is
     * null whenever the creator did not supply it.
     */
    override fun getPassword(): String? = legacyTransactional { plainPassword }

    override fun getUser(): User? = legacyTransactional { xd.user.wrapIfCanReadOrNull(container.jetPassUserDAO) }

    /**
     * Throws a NullPointerException if the entity has no creation time, since this getter promises
     * a non-null Calendar.
     */
    override fun getCreationTime(): Calendar = legacyTransactional { xd.creationTime!!.toCalendar() }

    override fun getLastAccessTime(): Calendar? = legacyTransactional { xd.lastAccessTime?.toCalendar() }

    override fun getLastAccessAddress(): String? = legacyTransactional { xd.lastAccessAddress }

    override fun getLastAccessUserAgent(): String? = legacyTransactional { xd.lastAccessUserAgent }
}
