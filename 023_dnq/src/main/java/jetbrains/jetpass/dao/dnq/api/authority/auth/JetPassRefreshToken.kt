/*
 * Exposes a stored refresh token through the RefreshToken API by reading each property from the
 * wrapped XdRefreshToken inside legacyTransactional on every call, with no caching. The linked
 * user and services are wrapped through the DAOs in the container.
 */
package jetbrains.jetpass.dao.dnq.api.authority.auth

import java.util.Calendar

import jetbrains.jetpass.api.Service
import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.api.authority.auth.RefreshToken
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.toCalendar
import jetbrains.jetpass.dao.dnq.api.wrapIfCanReadOrNull
import jetbrains.jetpass.dao.dnq.api.toSequence
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.sequence.Sequence
import jetbrains.jetpass.userManagement.persistence.dnq.getPersistentID
import jetbrains.jetpass.userManagement.persistence.dnq.oauth.XdRefreshToken

public class JetPassRefreshToken(
        public val xdToken: XdRefreshToken,
        public val container: JetPassDAOContainer
) : RefreshToken {

    public override val id: String
        get() = legacyTransactional { xdToken.getPersistentID() }

    /**
     * Yields null instead of a wrapper when wrapIfCanReadOrNull rejects the linked user.
     */
    public val user: User?
        get() = legacyTransactional { xdToken.user.wrapIfCanReadOrNull(container.jetPassUserDAO) }

    public override val scope: Sequence<Service>
        get() = legacyTransactional { xdToken.scope.toSequence(container.jetPassServiceDAO) }

    /**
     * Null both when the token has no client and when wrapIfCanReadOrNull rejects it.
     */
    public val client: Service?
        get() = legacyTransactional { xdToken.client?.wrapIfCanReadOrNull(container.jetPassServiceDAO) }

    /**
     * The !! throws when the stored creation time is null, so the getter never returns null.
     */
    public val creationTime: Calendar
        get() = legacyTransactional { xdToken.creationTime!!.toCalendar() }

    public val lastAccessTime: Calendar?
        get() = legacyTransactional { xdToken.lastAccessTime?.toCalendar() }

}
