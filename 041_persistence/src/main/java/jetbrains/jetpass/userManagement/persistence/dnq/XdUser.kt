/*
 * Stores a user entity in the DNQ store and handles its lifecycle: creating a user with a login no
 * one else holds, self-registration with a password and email contact, invitation by email, and
 * merging several users into one. register and invite both build a user-details child first,
 * create the XdUser through new, attach the details, and only then call the notification service.
 * When the user is flushed, beforeFlush adds it to the groups of newly attached external details.
 * onProfileBeforeFlush records a VCS user name the first time the profile gains an email.
 */
package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.api.authority.module.LoginContext
import jetbrains.jetpass.dao.api.NotUniqueFieldException
import jetbrains.jetpass.notification.NotificationException
import jetbrains.jetpass.pojo.api.authority.profile.EmailContactImpl
import jetbrains.jetpass.pojo.api.authority.profile.LoginUtils
import jetbrains.jetpass.userManagement.persistence.UserAlreadyExistsException
import jetbrains.jetpass.userManagement.persistence.asFMService
import jetbrains.jetpass.userManagement.persistence.asFMUser
import jetbrains.jetpass.userManagement.persistence.dnq.login.XdAuthResults
import jetbrains.jetpass.userManagement.persistence.dnq.totp.XdTwoFactorAuthentication
import jetbrains.jetpass.userManagement.persistence.dnq.totp.XdTwoFactorAuthenticationSecret
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import kotlinx.dnq.link.OnDeletePolicy.CASCADE
import kotlinx.dnq.link.OnDeletePolicy.CLEAR
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.util.getOldValue
import kotlinx.dnq.util.hasChanges
import kotlinx.dnq.util.getAddedLinks
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.query
import kotlinx.dnq.query.queryOf
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.any
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.ne
import kotlinx.dnq.query.and
import kotlinx.dnq.xdChild0_1
import kotlinx.dnq.xdChild1
import kotlinx.dnq.xdChildren0_N
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdDateTimeProp

class XdUser(entity: Entity) : XdBaseUser(entity) {

    companion object : XdUUIDObjectNaturalEntityType<XdUser>("JPUser") {
        /**
         * Upper bound on the number of times findUniqueLogin derives a new login; one more clash
         * after that throws IllegalStateException instead of looping forever.
         */
        private const val MAX_LOGIN_RETRIES = 256

        /**
         * name defaults to login, so new("jdoe") also sets visibleName to jdoe. A null login or
         * name leaves that property unset, and a taken login is replaced by findUniqueLogin.
         */
        fun new(login: String?, name: String? = login): XdUser = new {
            if (login != null) {
                this.login = findUniqueLogin(login)
            }
            if (name != null) {
                this.visibleName = name
            }
        }

        /**
         * Returns login unchanged if no user holds it. Otherwise each clash derives the next
         * candidate from the previous one with LoginUtils.increment, using counters 1, 2 and so
         * on, and checks it against all users; after 256 increments a further clash throws.
         */
        internal fun findUniqueLogin(login: String): String {
            var cnt = 1
            var fixedLogin = login
            while (XdUser.isLoginUsed(fixedLogin, null)) {
                if (cnt > MAX_LOGIN_RETRIES) {
                    throw IllegalStateException("Unable to create unique login after $MAX_LOGIN_RETRIES retries")
                }
                fixedLogin = LoginUtils.increment(fixedLogin, cnt++)
            }
            return fixedLogin
        }

        fun register(visibleName: String?, email: String, login: String?, password: String, loginContext: LoginContext): XdBaseUserDetails {
            val trimmedEmail = email.trim()
            // A login passed explicitly must be free, and a taken one is rejected rather than
            // renamed as new would do. A null or empty login skips this check and is derived from
            // the name below.
            if (!login.isNullOrEmpty() && isLoginUsed(login, null)) throw NotUniqueFieldException(User::class.java.simpleName, "login")
            val details = XdLoginUserDetails.new(login, password, coreAuthModuleHolder.coreAuthModule)
            details.createOrUpdateEmailContact(trimmedEmail, false)
            // The !! throws NullPointerException if details.email is still null after the contact
            // call.
            val emailContact = details.email!!
            // The name falls back from visibleName to login to the contact's userName; with both
            // null, that userName is the name and, through LoginUtils.fix, the seed for the login.
            val fixedName = when {
                !visibleName.isNullOrEmpty() -> visibleName
                !login.isNullOrEmpty() -> login
                else -> emailContact.userName
            }
            val fixedLogin = if (!login.isNullOrEmpty()) login else LoginUtils.fix(fixedName)
            val user = XdUser.new(fixedLogin, fixedName)
            user.details.add(details)
            user.profile.email = emailContact
            details.access(loginContext)
            // Flushing here runs the flush hooks and pushes the new user to the store before any
            // mail is sent.
            DnqUtils.getCurrentTransientSession().flush()
            // Mail is tried only when SMTP is enabled. A NotificationException is logged, does not
            // undo the registration, and details is still returned.
            if (XdSMTPSettings.instance.enabled) {
                try {
                    val service = XdRoots.rootService.hostService
                    emailContact.withVerificationURL { verificationUrl ->
                        notificationService.verifyEmail(user.asFMUser(trimmedEmail), service.asFMService(), verificationUrl)
                    }
                } catch (e: NotificationException) {
                    logger.error(e) { "Can't send email verification for user $fixedLogin to $trimmedEmail" }
                }
            }
            return details
        }

        /**
         * Rejects an email already held by any contact, compared after trimming. The login comes
         * from the address's userName, and the password restore token's code is put into the
         * invite URI.
         */
        fun invite(email: String, baseUrl: String?): XdUser {
            val trimmedEmail = email.trim()

            val existingEmailContact = XdEmailContact.all().firstOrNull(XdEmailContact::email eq trimmedEmail)
            if (existingEmailContact != null) {
                throw UserAlreadyExistsException(trimmedEmail)
            }
            val details = XdEmailUserDetails.new(EmailContactImpl(trimmedEmail), coreAuthModuleHolder.coreAuthModule)
            val username = details.email?.userName
            val user = new(LoginUtils.fix(username))
            if (username != null) {
                user.visibleName = username
            }
            user.details.add(details)

            val passwordRestoreToken = XdPasswordRestoreToken.createToken(user, details, trimmedEmail, null)

            val service = XdRoots.rootService.hostService
            val fmUser = user.asFMUser(trimmedEmail)
            // For a User principal this is its profile email, else its login; for any other
            // principal it is the host service's name.
            val inviter: String = hubPrincipalManager.currentPrincipal.let { principal ->
                if (principal is User) {
                    principal.profile?.email?.email ?: principal.login
                } else {
                    service.name
                }
            }
            notificationService.invite(inviter, fmUser, service.asFMService(), urlDAO.getInviteUri(
                    passwordRestoreToken.code, service.uuid, user.uuid, baseUrl).toASCIIString())
            return user
        }

        /**
         * With a non-empty userUUID that user is excluded, so keeping one's own login is not a
         * clash. A null or empty userUUID checks every XdBaseUser, not only XdUser.
         */
        fun isLoginUsed(login: String, userUUID: String?): Boolean {
            val usersToCheck = when {
                !userUUID.isNullOrEmpty() -> XdBaseUser.query(XdBaseUser::uuid ne userUUID)
                else -> XdBaseUser.all()
            }
            return usersToCheck.any(XdBaseUser::login eq login)
        }

    }

    val details by xdChildren0_N(XdBaseUserDetails::user)

    override var profile by xdChild1(XdProfile::user)

    override val contacts: XdQuery<XdContact> get() = XdContact.queryOf(profile.email, profile.jabber)

    var passwordRestoreToken by xdChild0_1(XdPasswordRestoreToken::user)

    var authResults: XdAuthResults? by xdChild0_1(XdAuthResults::owner)

    /**
     * Deleting a project removes it from this list rather than blocking the deletion.
     */
    val favoriteProjects by xdLink0_N(XdProject, onTargetDelete = CLEAR)

    var endUserAgreementConsent by xdChild0_1(XdEndUserAgreementConsent::user)

    var eraseTimestamp by xdDateTimeProp()

    var twoFactorAuthentication: XdTwoFactorAuthentication? by xdChild0_1(XdTwoFactorAuthentication::user)

    /**
     * The pending secret is deleted with the user, and the link is cleared if the secret is
     * deleted first.
     */
    var pendingTwoFactorAuthentication by xdLink0_1(XdTwoFactorAuthenticationSecret, onDelete = CASCADE, onTargetDelete = CLEAR)

    /**
     * For a new user all details count as added; for an existing one, only those linked in this
     * transaction. The user joins every group of each added XdExternalUserDetails, and an
     * unchanged user skips the walk.
     */
    override fun beforeFlush() {
        super.beforeFlush()
        val newDetails = when {
            isNew -> details
            hasChanges(XdUser::details) -> getAddedLinks(XdUser::details)
            else -> null
        }

        newDetails
                ?.asSequence()
                ?.filter{ it is XdExternalUserDetails }
                ?.flatMap { (it as XdExternalUserDetails).userGroups.asSequence() }
                ?.forEach { it.addUser(this) }
    }

    /**
     * Two-factor settings are copied first, because xd2FAUser may be among others and be deleted
     * below. Each other user whose uuid differs is merged and deleted. Then a non-empty login,
     * visibleName, email or jabber overwrites this user's value, and a non-null banned replaces
     * the flag; null or empty arguments keep current values.
     */
    fun merge(others: Iterable<XdUser>, login: String?, visibleName: String?,
              email: String?, emailVerified: Boolean?, jabber: String?, banned: Boolean?, xd2FAUser: XdUser?) {
        if (xd2FAUser != null && xd2FAUser != this) {
            twoFactorAuthentication = xd2FAUser.twoFactorAuthentication
        }
        others.asSequence().filter { it.uuid != uuid }.forEach { merge(it) }
        if (!(login ?: "").isEmpty()) {
            this.login = login!!
        }
        if (!(visibleName ?: "").isEmpty()) {
            this.visibleName = visibleName!!
        }
        if (!(email ?: "").isEmpty()) {
            profile.setEmail(email as String, emailVerified)
        }
        if (!(jabber ?: "").isEmpty()) {
            profile.setJabber(jabber as String)
        }
        if (banned != null) {
            this.banned = banned
        }
    }

    /**
     * The handlers run while removedUser still exists; it is then deleted with the MERGE action,
     * and this user is passed as the user it was merged into.
     */
    private fun merge(removedUser: XdUser) {
        userMergeHandlers.merge(removedUser, this)
        removedUser.delete(this, XdMergeAction.MERGE)
    }

    /**
     * Acts only when the profile had no email and now has one; replacing an email adds no VCS user
     * name.
     */
    fun onProfileBeforeFlush(profile: XdProfile) {
        val newEmail = profile.email
        if (profile.getOldValue(XdProfile::email) == null && newEmail != null) {
            XdVCSUserName.findOrCreate(this, newEmail.email)
        }
    }

    /**
     * True only if a contact owned by this user has exactly this address and is marked verified.
     */
    fun isVerifiedEmail(email: String) =
            XdEmailContact.query(XdEmailContact::user eq this
                    and (XdEmailContact::email eq email) and (XdEmailContact::verified eq true)).any()

    /**
     * Reuses the existing consent or creates and attaches a new one, records acceptance with the
     * remote address, and returns it.
     */
    fun acceptEndUserAgreement(remoteAddress: String?) = (endUserAgreementConsent
            ?: XdEndUserAgreementConsent.new().also { endUserAgreementConsent = it }).also {
        it.accept(remoteAddress)
    }

    fun revokeEndUserAgreementConsent() {
        // Does nothing when there is no consent.
        endUserAgreementConsent?.revoke()
    }
}
