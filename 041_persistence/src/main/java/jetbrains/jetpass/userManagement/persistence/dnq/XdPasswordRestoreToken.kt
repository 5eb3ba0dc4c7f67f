package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import jetbrains.jetpass.userManagement.persistence.PasswordRestoreException
import kotlinx.dnq.link.OnDeletePolicy.CASCADE
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import kotlinx.dnq.xdDateTimeProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdParent
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp
import org.joda.time.DateTime
import java.util.UUID

/**
 * A one-time code that lets a user set a password without the old one (a restore, or accepting
 * an invite). A user has at most one; a new one replaces it.
 */
class XdPasswordRestoreToken(entity: Entity) : XdEntity(entity) {
    companion object : kotlinx.dnq.XdNaturalEntityType<XdPasswordRestoreToken>("JPPasswordRestoreToken", jetbrains.jetpass.dnq.SpringStoreContainer) {
        /** How long a code stays valid when no time is given: a week. */
        const val DEFAULT_LIFETIME_MILLIS = 7L * 24 * 60 * 60 * 1000

        fun createToken(user: XdUser, details: XdPasswordUserDetails, email: String?, lifetimeMillis: Long?): XdPasswordRestoreToken {
            val token = new {
                code = UUID.randomUUID().toString()
                this.details = details
                this.email = email
                // With no lifetime given, 7 * 24 * 60 * 60 * 1000 = 604800000 ms, one week, from
                // now.
                expires = DateTime.now().plus(lifetimeMillis ?: DEFAULT_LIFETIME_MILLIS)
            }
            // The user's side of the link replaces any earlier token and makes the user this
            // token's parent; until then the token has none.
            user.passwordRestoreToken = token
            return token
        }

        /** The token of the code; refuses an unknown or expired code. */
        fun findToken(code: String): XdPasswordRestoreToken {
            // Codes are unique, so at most one token matches.
            val token = query(XdPasswordRestoreToken::code eq code).firstOrNull()
                ?: throw PasswordRestoreException("Unknown password restore code")
            // Expired tokens are refused here, not deleted.
            if (token.isExpired) throw PasswordRestoreException("The password restore code has expired")
            return token
        }
    }

    var user: XdUser by xdParent(XdUser::passwordRestoreToken)
    /**
     * Unique among all tokens; findToken relies on that.
     */
    var code by xdRequiredStringProp(unique = true)
    var email by xdStringProp()
    var expires by xdDateTimeProp()
    /**
     * Deleting the details deletes the token.
     */
    var details: XdPasswordUserDetails? by xdLink0_1(XdPasswordUserDetails, onTargetDelete = CASCADE)

    /**
     * A token without expires never expires.
     */
    val isExpired: Boolean
        get() = expires?.isBeforeNow ?: false

    /** Sets the password of the token's details and uses the token up; the email it was sent to counts as verified. */
    fun restorePassword(password: String): XdPasswordUserDetails {
        // Checked before anything changes, so a token without details is left in place.
        val target = details ?: throw PasswordRestoreException("The password restore code has no login details")
        target.setPlainPassword(password)
        target.passwordChangeRequired = false
        // Only when the details' email contact holds exactly the address the code went to;
        // otherwise verification stays as it was.
        email?.let { address -> target.email?.takeIf { it.email == address }?.verified = true }
        // Deleting the token makes the code work once; using it again fails as unknown.
        delete()
        return target
    }
}
