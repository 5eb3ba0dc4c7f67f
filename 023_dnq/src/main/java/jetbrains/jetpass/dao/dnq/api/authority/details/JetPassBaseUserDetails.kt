/*
 * Base for wrappers that expose a stored XdBaseUserDetails through the UserDetails API, with XD
 * narrowed by subclasses. Each getter runs its own legacyTransactional read of xd and converts the
 * stored value to an API type on demand.
 */
package jetbrains.jetpass.dao.dnq.api.authority.details

import java.util.Calendar

import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.api.authority.details.UserDetails
import jetbrains.jetpass.api.authority.module.AuthModule
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.JetPassUUIDItem
import jetbrains.jetpass.dao.dnq.api.toCalendar
import jetbrains.jetpass.dao.dnq.api.wrapIfCanReadOrNull
import jetbrains.jetpass.dao.dnq.api.authority.profile.JetPassEmailContact
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserDetails

public abstract class JetPassBaseUserDetails<out XD : XdBaseUserDetails>(
        xd: XD,
        container: JetPassDAOContainer
) : JetPassUUIDItem<XD>(xd, container), UserDetails {

    public override val user: User?
        get() = legacyTransactional { xd.user.wrapIfCanReadOrNull(container.jetPassUserDAO) }

    /**
     * A null authSetting throws here. Otherwise its uuid is looked up in the auth module DAO, and
     * any null comes from that lookup.
     */
    public override val authModule: AuthModule?
        get() = legacyTransactional { container.jetPassAuthModuleDAO[xd.authSetting!!.uuid] }

    /**
     * Shares the authSetting precondition with authModule, but reads the name stored on the
     * setting, without the module lookup.
     */
    public override val authModuleName: String
        get() = legacyTransactional { xd.authSetting!!.name }

    /**
     * Wraps the stored email in a new JetPassEmailContact on each call, or yields null when no
     * email is set.
     */
    public override val email: JetPassEmailContact?
        get() = legacyTransactional { xd.email?.let { JetPassEmailContact(it) } }

    public override val fullName: String?
        get() = legacyTransactional { xd.fullName }

    public val lastAccessTime: Calendar?
        get() = legacyTransactional { xd.lastAccessTime?.toCalendar() }

    public val lastAccessAddress: String?
        get() = legacyTransactional { xd.lastAccessAddress }

    public val lastAccessUserAgent: String?
        get() = legacyTransactional { xd.lastAccessUserAgent }
}
