/*
 * Converts between LoginUserDetails API items and XdLoginUserDetails entities by overriding the
 * hooks of BaseUserDetailsSerializer. createEntity builds the entity and updateEntity runs the
 * base update before handling the login. wrapEntity exposes a stored entity as a
 * JetPassLoginUserDetails view. resolveUserDetails finds an already stored entity that matches an
 * item.
 */
package jetbrains.jetpass.auth.module.core.dnq.dao

import jetbrains.jetpass.auth.module.core.dnq.details.JetPassLoginUserDetails
import jetbrains.jetpass.auth.module.core.dnq.xd.XdCoreAuthModule
import jetbrains.jetpass.auth.module.core.rest.client.api.LoginUserDetails
import jetbrains.jetpass.dao.api.DataAccessException
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.dnq.XdLoginUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdAuthModule
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import kotlinx.dnq.util.isDefined
import org.apache.commons.lang.RandomStringUtils
import org.springframework.stereotype.Component
import java.security.SecureRandom

@Component
class LoginUserDetailsSerializer : BaseUserDetailsSerializer<LoginUserDetails, XdLoginUserDetails>() {
    override val entityType = XdLoginUserDetails

    override val apiType = LoginUserDetails::class

    /**
     * The new entity always belongs to XdCoreAuthModule.instance, whatever setting is passed. Its
     * second value is a 42-character string of letters and digits drawn from SecureRandom.
     */
    override fun createEntity(item: LoginUserDetails, setting: XdAuthModule?): XdLoginUserDetails {
        return XdLoginUserDetails.new(
            item.login,
            RandomStringUtils.random(42, 0, 0, true, true, null, SecureRandom()),
            XdCoreAuthModule.instance
        )
    }

    @Throws(DataAccessException::class)
    override fun updateEntity(xd: XdLoginUserDetails, item: LoginUserDetails) {
        // Base fields are applied first and the login last.
        super.updateEntity(xd, item)
        // Only write the login when one is given and it differs from the stored value
        val login = item.login
        // A null login leaves the stored one untouched, and an equal login causes no write. The
        // isDefined check lets a first login be set on an entity that has none yet.
        if (login != null && (!xd.isDefined(XdLoginUserDetails::login) || login != xd.login)) {
            xd.login = login
        }
    }

    override fun wrapEntity(xd: XdLoginUserDetails): JetPassLoginUserDetails {
        return JetPassLoginUserDetails(xd, daoContainer)
    }

    /**
     * Inside a legacy transaction, returns the first entity with the item's login and the resolved
     * origin service, converted back to an item. The result is null when nothing matches. An item
     * without an origin service queries with a null service.
     */
    override fun resolveUserDetails(item: LoginUserDetails): LoginUserDetails? {
        return legacyTransactional {
            val originService = item.originService?.let { XdService.resolve(it.id) }
            val details = XdLoginUserDetails.query(XdLoginUserDetails::login eq item.login)
                .query(XdLoginUserDetails::originService eq originService)
                .firstOrNull()
            details?.toItem()
        }
    }
}
