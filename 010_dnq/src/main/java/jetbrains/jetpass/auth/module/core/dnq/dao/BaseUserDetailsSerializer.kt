/*
 * Copies the editable fields of an incoming user details object onto its stored password-details
 * entity, as a shared base for concrete serializers of specific detail types. updateEntity applies
 * email, jabber, origin service and the password-change flag, touching each only when the incoming
 * value is present, and hands the password to setPassword. setPassword first checks the old
 * password for existing entities whose user passes the isSelf check, then stores the new value in
 * the form its Password subtype calls for. The injected daoContainer resolves services and reaches
 * that security check, so it must be wired before updateEntity runs.
 */
package jetbrains.jetpass.auth.module.core.dnq.dao

import jetbrains.jetpass.auth.module.core.rest.client.api.BaseCoreUserDetails
import jetbrains.jetpass.auth.module.core.rest.client.api.MD5Password
import jetbrains.jetpass.auth.module.core.rest.client.api.Password
import jetbrains.jetpass.auth.module.core.rest.client.api.PlainPassword
import jetbrains.jetpass.auth.module.core.rest.client.api.SHAPassword
import jetbrains.jetpass.dao.api.DataAccessException
import jetbrains.jetpass.dao.api.EmptyFieldException
import jetbrains.jetpass.dao.api.SecurityViolationException
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.authority.details.UserDetailsSerializer
import jetbrains.jetpass.userManagement.persistence.dnq.XdPasswordUserDetails
import kotlinx.dnq.util.isDefined
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Qualifier

abstract class BaseUserDetailsSerializer<T : BaseCoreUserDetails, E : XdPasswordUserDetails> :
        UserDetailsSerializer<T, E> {

    @Autowired
    @Qualifier("daoContainer")
    lateinit var daoContainer: JetPassDAOContainer

    @Throws(DataAccessException::class)
    override fun updateEntity(xd: E, item: T) {
        val email = item.email
        if (email != null) {
            xd.createOrUpdateEmailContact(email.email, email.isVerified)
        }
        item.jabber?.apply {
            xd.updateJabber(jabber, isVerified)
        }
        // The origin service is reassigned only when the incoming id is non-null and differs from
        // the stored uuid, so an unchanged id costs no lookup.
        val serviceID = item.originService?.id
        serviceID?.apply {
            if (serviceID != xd.originService?.uuid) {
                xd.originService = daoContainer.jetPassServiceDAO.resolveOrNull(serviceID)
            }
        }
        setPassword(xd, item.password)
        val passwordChangeRequired = item.isPasswordChangeRequired
        // A null flag leaves the entity as it is; otherwise it is written when undefined or
        // different, e.g. an incoming true against an undefined field is stored.
        if (passwordChangeRequired != null &&
                (!xd.isDefined(XdPasswordUserDetails::passwordChangeRequired) ||
                passwordChangeRequired != xd.passwordChangeRequired)) {
            xd.passwordChangeRequired = passwordChangeRequired
        }
    }

    @Throws(DataAccessException::class)
    private fun setPassword(receiver: XdPasswordUserDetails, password: Password?) {
        if (password != null) {
            // The old-password check runs only for an existing entity with a user passing isSelf;
            // new entities and other users skip it.
            if (receiver.isDefined(XdPasswordUserDetails::user) &&
                    daoContainer.jetPassUserDAO.security.isSelf((receiver).user) &&
                    !receiver.isNew) {

                password.oldValue.apply {
                    if (isNullOrEmpty()) {
                        throw EmptyFieldException(Password::class.java.simpleName, "oldValue")
                    }
                    if (!receiver.matches(this)) {
                        throw SecurityViolationException.oldPasswordMismatch(receiver.user.login)
                    }
                }
                // an empty oldValue is rejected, so the client
                // will know that it needs to provide oldValue
            }
            // SHA hashes are stored with a null salt, while MD5 hashes keep the salt supplied with
            // them.
            when (password) {
                is PlainPassword -> receiver.setPlainPassword(password.value)
                is SHAPassword -> receiver.setSHAPassword(password.hashedValue, null)
                is MD5Password -> receiver.setMD5Password(password.hashedValue, password.salt)
            }
        }
    }
}
