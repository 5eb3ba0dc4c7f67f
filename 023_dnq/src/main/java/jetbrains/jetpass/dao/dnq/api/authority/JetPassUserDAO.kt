/*
 * Maps users between the API and the store, and adds user-only operations. These cover merging
 * users, the guest user, invitations, end user agreement consent, login details, licenses,
 * favorite projects, tokens, application passwords, SSH keys, two-factor setup, and personal data
 * export and erasure. Each public operation runs in its own `daoTransaction`. Most of them first
 * resolve the target user by id, and `resolveXdUser` rejects anything that is not an `XdUser`.
 * Permissions come from `JetPassUserSecurity`, and `checkDeletableUser` applies its delete check
 * to users being merged away.
 */
package jetbrains.jetpass.dao.dnq.api.authority

import jetbrains.exodus.query.NodeBase
import jetbrains.jetpass.api.authority.EndUserAgreementConsent
import jetbrains.jetpass.api.authority.Profile
import jetbrains.jetpass.api.authority.SshPublicKey
import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.api.authority.auth.ApprovedScope
import jetbrains.jetpass.api.authority.auth.PermanentToken
import jetbrains.jetpass.api.authority.auth.RefreshToken
import jetbrains.jetpass.api.authority.details.UserDetails
import jetbrains.jetpass.api.authority.totp.ApplicationPassword
import jetbrains.jetpass.api.authority.totp.TwoFactorAuthenticationSecret
import jetbrains.jetpass.api.security.Project
import jetbrains.jetpass.api.settings.LicenseSettings
import jetbrains.jetpass.core.webr.async.RequestContext
import jetbrains.jetpass.dao.api.DataAccessException
import jetbrains.jetpass.dao.api.EmptyFieldException
import jetbrains.jetpass.dao.api.ItemNotFoundException
import jetbrains.jetpass.dao.api.authority.UserDAO
import jetbrains.jetpass.dao.api.permissionCache.PermissionCache
import jetbrains.jetpass.dao.api.permissionCache.PermissionQuery
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.authority.auth.JetPassPermanentToken
import jetbrains.jetpass.dao.dnq.api.authority.totp.JetPassApplicationPassword
import jetbrains.jetpass.dao.dnq.api.authority.totp.JetPassTwoFactorAuthentication
import jetbrains.jetpass.dao.dnq.api.authority.totp.JetPassTwoFactorAuthenticationSecret
import jetbrains.jetpass.dao.dnq.api.daoTransaction
import jetbrains.jetpass.dao.dnq.api.resolveOrNull
import jetbrains.jetpass.dao.dnq.api.wrap
import jetbrains.jetpass.dao.dnq.query.QueryExecutor
import jetbrains.jetpass.service.api.HubPrincipalManager
import jetbrains.jetpass.service.api.builtin.BuiltinPermission
import jetbrains.jetpass.notification.NotificationException
import jetbrains.jetpass.spring.bean
import jetbrains.jetpass.ssh.PublicKeyParseException
import jetbrains.jetpass.ssh.PublicKeyUtil
import jetbrains.jetpass.userManagement.persistence.asFMService
import jetbrains.jetpass.userManagement.persistence.asFMUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdGuestUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdLicenseSettings
import jetbrains.jetpass.userManagement.persistence.dnq.XdProject
import jetbrains.jetpass.userManagement.persistence.dnq.XdRoots
import jetbrains.jetpass.userManagement.persistence.dnq.XdSshPublicKey
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObject
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import jetbrains.jetpass.userManagement.persistence.dnq.getPersistentID
import jetbrains.jetpass.userManagement.persistence.dnq.notificationService
import jetbrains.jetpass.userManagement.persistence.dnq.oauth.XdPermanentToken
import jetbrains.jetpass.userManagement.persistence.dnq.totp.XdApplicationPassword
import jetbrains.jetpass.userManagement.persistence.dnq.totp.XdTwoFactorAuthentication
import jetbrains.jetpass.userManagement.persistence.dnq.totp.XdTwoFactorAuthenticationSecret
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import org.apache.commons.lang.RandomStringUtils
import java.security.SecureRandom

/**
 * Users. New users get a unique login made from the one asked for; merging folds several users
 * into the first one.
 */
class JetPassUserDAO(container: JetPassDAOContainer) : JetPassAuthorityHolderMutableDAO<User, XdBaseUser>(container), UserDAO {

    /**
     * Supplies each user's permission query in `getPermissionQuery`.
     */
    private val permissionCache: PermissionCache by bean()
    /**
     * Gives the principal of the running request, which `currentXdUser` turns into a stored user.
     */
    private val hubPrincipalManager: HubPrincipalManager by bean()

    override val entityType get() = XdBaseUser
    override val apiType get() = User::class.java
    override val security = JetPassUserSecurity()
    override val queryExecutor = QueryExecutor(XdBaseUser, security)

    /**
     * The login is the only key field of a user item.
     */
    override val keyFields: Map<String, (User) -> Any?>
        get() = mapOf("login" to { user: User -> user.login })

    override fun wrapEntity(xd: XdBaseUser): User = JetPassUser(xd, container)

    override fun resolveOrNull(id: String): XdBaseUser? = XdBaseUser.resolve(id)

    /**
     * Ignores the item itself. Creating any user needs the single create-user permission.
     */
    override fun canCreate(item: User?): Boolean = hasPermissionToCreate()

    private fun hasPermissionToCreate() = jetbrains.jetpass.dao.dnq.api.security.hasPermission(BuiltinPermission.createUserPermissionKey)

    override fun createEntity(item: User): XdBaseUser {
        // A login is required. The name falls back to it, so login "jdoe" with no name gives the
        // visible name "jdoe".
        val login = item.login ?: throw EmptyFieldException(User::class.java.simpleName, "login")
        return XdUser.new(login, item.name ?: login)
    }

    override fun updateEntity(xd: XdBaseUser, item: User) {
        // A null field in the item leaves the stored value alone. Each field is written only when
        // it actually differs.
        item.login?.let { if (xd.login != it) xd.login = it }
        item.name?.let { if (xd.visibleName != it) xd.visibleName = it }
        // Sets the email only when the item's profile carries an address, and passes its verified
        // flag along.
        item.profile?.email?.let { email -> email.email?.let { xd.profile?.setEmail(it, email.isVerified) } }
        // The ban reason is written only when the banned state flips. Banning stores the item's
        // reason, and unbanning clears it to null.
        if (xd.banned != item.isBanned) {
            xd.banned = item.isBanned
            xd.banReason = if (item.isBanned) item.banReason else null
        }
        // The parent class then handles the fields that all authority holders share.
        super.updateEntity(xd, item)
    }

    override fun nameFilter(name: String): NodeBase = XdBaseUser::login eq name

    override fun getPermissionQuery(authorityHolderId: String): PermissionQuery = permissionCache.user(authorityHolderId)

    /**
     * Folds the other users into the first: their details, groups, roles and ids move to it, and
     * the given fields are set on it.
     */
    override fun merge(users: Iterable<User>, login: String?, name: String?, email: String?, jabber: String?,
                       banned: Boolean?, twoFactorAuthentication: Boolean?): User = daoTransaction(container) {
        // Resolves each user in the given order, so the first one becomes the target. An unknown
        // id, or a user that is not an `XdUser`, fails the whole merge.
        val xdUsers = users.map { user ->
            user.resolveOrNull(this) as? XdUser ?: throw ItemNotFoundException(User::class.java.simpleName, user.id)
        }
        // An empty list has no target and is rejected.
        val target = xdUsers.firstOrNull() ?: throw EmptyFieldException(User::class.java.simpleName, "users")
        val others = xdUsers.drop(1)
        // Every user being merged away must be deletable by the principal. The check runs before
        // `target.merge`, so one refusal stops the merge before anything changes.
        others.forEach { it.checkDeletableUser() }
        // Only when two-factor authentication is requested as true: the first listed user that has
        // it, which may be the target, supplies it. False or null passes null.
        val twoFactorUser = if (twoFactorAuthentication == true) xdUsers.firstOrNull { it.twoFactorAuthentication != null } else null
        target.merge(others, login, name, email, null, jabber, banned, twoFactorUser)
        target.wrap(this)
    }

    /** The user that stands for requests made without logging in. */
    val guest: User?
        get() = daoTransaction(container) { XdGuestUser.instance.wrap(this) }

    /** Makes a user for the email and mails an invitation to it. */
    fun invite(email: String, baseUrl: String?): User? = daoTransaction(container) {
        // The create-user permission is checked before any user is made or any mail is sent.
        assertCreatable(null)
        XdUser.invite(email, baseUrl).wrap(this)
    }

    /** The current user accepts the end user agreement, from the address of the request. */
    fun acceptEndUserAgreement(): EndUserAgreementConsent = daoTransaction(container) {
        // Records the consent together with the remote address of the current request.
        JetPassEndUserAgreementConsent(currentXdUser().acceptEndUserAgreement(RequestContext.remoteAddr))
    }

    fun revokeEndUserAgreementConsent() = daoTransaction(container) {
        currentXdUser().revokeEndUserAgreementConsent()
    }

    /**
     * The principal must be a `User` that resolves to an `XdUser`. A guest or any other principal
     * gets an `ItemNotFoundException`.
     */
    private fun currentXdUser(): XdUser =
        (hubPrincipalManager.currentPrincipal as? User)?.resolveOrNull(this) as? XdUser
            ?: throw ItemNotFoundException("The current user is not a registered user")

    /** Gives the user a further way to log in (details of one of the auth modules). */
    fun addUserDetails(userId: String, details: UserDetails): UserDetails = daoTransaction(container) {
        // Only `XdUser` entities can hold login details. Any other kind of user is rejected before
        // the details are persisted.
        val user = resolve(userId, true) as? XdUser ?: throw DataAccessException("Provided user can't have details")
        container.jetPassUserDetailsDAO.let { it.wrapEntity(it.persist(details, user)) }
    }

    fun removeUserDetails(userId: String, detailsId: String) = daoTransaction(container) {
        val user = resolve(userId, true) as? XdUser
        // The details must belong to this user. An id that exists only under some other user also
        // fails, so this method never deletes another user's details.
        if (user == null || user.details.asSequence().none { it.uuid == detailsId }) {
            throw ItemNotFoundException(UserDetails::class.java.simpleName, detailsId)
        }
        container.jetPassUserDetailsDAO.delete(detailsId)
    }

    fun addLicense(user: User, license: LicenseSettings): LicenseSettings = daoTransaction(container) {
        // The license must resolve to stored `XdLicenseSettings`. The item passed in is returned
        // as it was given.
        resolve(user.id, true).licenses.add(license.resolveLicense())
        license
    }

    fun removeLicense(user: User, license: LicenseSettings) = daoTransaction(container) {
        resolve(user.id, true).licenses.remove(license.resolveLicense())
    }

    /**
     * Settings that resolve to some other kind of settings are reported as not found.
     */
    private fun LicenseSettings.resolveLicense(): XdLicenseSettings =
        resolveOrNull(container.jetPassSettingsDAO) as? XdLicenseSettings ?: throw ItemNotFoundException(LicenseSettings::class.java.simpleName, id)

    fun addFavoriteProject(user: User, project: Project): Project = daoTransaction(container) {
        (resolve(user.id, true) as XdUser).favoriteProjects.add(project.resolveProject())
        project
    }

    fun removeFavoriteProject(user: User, project: Project) = daoTransaction(container) {
        (resolve(user.id, true) as XdUser).favoriteProjects.remove(project.resolveProject())
    }

    private fun Project.resolveProject(): XdProject =
        resolveOrNull(container.jetPassProjectDAO) ?: throw ItemNotFoundException(Project::class.java.simpleName, id)

    /**
     * The four removers below share `removeChild`. Each one passes the type for its error message
     * and the user's query of those children.
     */
    fun removeRefreshToken(user: User, token: RefreshToken) = removeChild(user, RefreshToken::class.java, token.id) { refreshTokens }

    fun removeApprovedScope(user: User, scope: ApprovedScope) = removeChild(user, ApprovedScope::class.java, scope.id) { approvedScopes }

    fun removePermanentToken(user: User, token: PermanentToken) = removeChild(user, PermanentToken::class.java, token.id) { permanentTokens }

    fun removeApplicationPassword(user: User, password: ApplicationPassword) = removeChild(user, ApplicationPassword::class.java, password.id) { applicationPasswords }

    /** Deletes the user's child of the id (its uuid, or its store id where the API names it so); fails when the user has no such child. */
    private fun removeChild(user: User, type: Class<*>, childId: String?, children: XdBaseUser.() -> XdQuery<XdUUIDObject>) = daoTransaction(container) {
        // A child matches by uuid or by persistent id, and the first match is deleted.
        val child = resolve(user.id, true).children().asSequence().firstOrNull { it.uuid == childId || it.getPersistentID() == childId }
            ?: throw ItemNotFoundException(type.simpleName, childId)
        child.delete()
    }

    fun removeSshPublicKey(userId: String, fingerPrint: String) = daoTransaction(container) {
        // The key is found by fingerprint among this user's keys only.
        val key = resolve(userId, true).sshPublicKeys.asSequence().firstOrNull { it.fingerPrint == fingerPrint }
            ?: throw ItemNotFoundException(SshPublicKey::class.java.simpleName, fingerPrint)
        key.delete()
    }

    /** The user's locale is no longer set; the hub's default applies. */
    fun removeUserLocale(user: User) = daoTransaction(container) {
        // A user without a profile is left as it is.
        resolve(user.id, true).profile?.locale = null
    }

    /** Makes a token of the given name; its secret is returned this once, only its hash is kept. */
    fun addPermanentToken(user: User, token: PermanentToken): PermanentToken = daoTransaction(container) {
        // The secret is "perm:" followed by 40 letters and digits from `SecureRandom`, 45
        // characters in all. It is never stored; only its hash is kept.
        val secret = PERMANENT_TOKEN_PREFIX + RandomStringUtils.random(PERMANENT_TOKEN_LENGTH, 0, 0, true, true, null, SecureRandom())
        val xdToken = XdPermanentToken.new {
            // A token without a name fails the transaction before it is linked to the user.
            name = token.name ?: throw EmptyFieldException(PermanentToken::class.java.simpleName, "name")
            // Uses the same hash function as application passwords.
            secretHash = XdApplicationPassword.hash(secret)
        }
        resolve(user.id, true).permanentTokens.add(xdToken)
        // The token wrapper carries the plain secret, so the caller sees it this one time.
        JetPassPermanentToken(xdToken, container, secret)
    }

    /** Makes a password of the given name; its plain text is returned this once, only its hash is kept. */
    fun addApplicationPassword(user: User, password: ApplicationPassword): ApplicationPassword = daoTransaction(container) {
        // 24 random letters and digits; only their hash is stored. The name is copied as given.
        val plain = RandomStringUtils.random(APPLICATION_PASSWORD_LENGTH, 0, 0, true, true, null, SecureRandom())
        val xdPassword = XdApplicationPassword.new {
            name = password.name
            passwordHash = XdApplicationPassword.hash(plain)
        }
        resolve(user.id, true).applicationPasswords.add(xdPassword)
        JetPassApplicationPassword(xdPassword, container, plain)
    }

    /** Stores the key (OpenSSH, SSH2 or bare Base64 form) in the OpenSSH form, with its comment and fingerprint. */
    fun addSshPublicKey(userId: String, key: SshPublicKey): JetPassSshPublicKey = daoTransaction(container) {
        val parsed = try {
            // Takes `data`, or the OpenSSH form when `data` is null. `getOpenSSH` is called once
            // inside the try, so any `PublicKeyParseException` it throws also becomes a
            // `DataAccessException`.
            PublicKeyUtil.load(key.data ?: key.openSshKey).also { it.getOpenSSH() }
        } catch (e: PublicKeyParseException) {
            // Keeps the parser's error code name as the code of the access exception.
            throw DataAccessException(e.errorCode.name, e.message, e)
        }
        val xdKey = XdSshPublicKey.new {
            // Strips the trailing comment. For example, "ssh-rsa AAAA… me@host" has its comment
            // "me@host" removed and the leftover space trimmed, leaving "ssh-rsa AAAA…".
            data = parsed.getOpenSSH().removeSuffix(parsed.comment).trim()
            // An empty comment is stored as null.
            comment = parsed.comment.ifEmpty { null }
            fingerPrint = parsed.getFingerPrint()
        }
        resolve(userId, true).sshPublicKeys.add(xdKey)
        JetPassSshPublicKey(xdKey)
    }

    /**
     * Makes a new secret and shows it. To be confirmed, it waits as the pending secret until
     * [confirm2FA]; otherwise it is the user's two-factor authentication at once.
     */
    fun setup2FA(user: User, confirm: Boolean): TwoFactorAuthenticationSecret = daoTransaction(container) {
        val xd = resolveXdUser(user)
        // With confirmation, any older pending secret is deleted and replaced. The enabled
        // two-factor authentication stays as it is until `confirm2FA` runs.
        if (confirm) {
            xd.pendingTwoFactorAuthentication?.delete()
            val secret = XdTwoFactorAuthenticationSecret.new { generateSecret() }
            xd.pendingTwoFactorAuthentication = secret
            JetPassTwoFactorAuthenticationSecret(secret, container, xd.login, true)
        } else {
            // Without confirmation, the fresh secret replaces any current two-factor
            // authentication at once.
            JetPassTwoFactorAuthentication(enable2FA(xd) { generateSecret() }, container, true)
        }
    }

    /** A code of the pending secret turns it into the user's enabled two-factor authentication. */
    fun confirm2FA(user: User, code: Int) = daoTransaction(container) {
        val xd = resolveXdUser(user)
        val pending = xd.pendingTwoFactorAuthentication
            ?: throw ItemNotFoundException(TwoFactorAuthenticationSecret::class.java.simpleName, xd.uuid)
        // A wrong code leaves both the pending secret and the enabled one unchanged.
        if (!pending.isValid(code)) {
            throw DataAccessException("Invalid two-factor authentication code")
        }
        // The pending secret is copied into the new authentication before it is deleted. Reversing
        // these two steps would lose the secret.
        enable2FA(xd) { copySecret(pending) }
        pending.delete()
    }

    private fun enable2FA(xd: XdUser, secret: XdTwoFactorAuthentication.() -> Unit): XdTwoFactorAuthentication {
        // The user keeps at most one two-factor authentication: the old one is deleted before the
        // new one is linked.
        xd.twoFactorAuthentication?.delete()
        // Runs the secret initializer first, then marks the authentication enabled, then links it
        // to the user.
        return XdTwoFactorAuthentication.new { secret(); enabled = true }.also { xd.twoFactorAuthentication = it }
    }

    /** Anonymises the user: personal data goes, also from the history; the user stays. */
    fun erasePersonalData(user: User): User = daoTransaction(container) { txn ->
        val xd = resolveXdUser(user)
        xd.erasePersonalData(txn, false)
        // Returns the same user, now anonymised; the user itself is not deleted.
        xd.wrap(this)
    }

    /** The user's personal data as CSV lines of field and value. */
    fun getPersonalData(user: User): String = daoTransaction(container) {
        val xd = resolveXdUser(user)
        val profile = xd.profile
        // Rows whose value is null are dropped further down. Repeated items, such as several VCS
        // names, SSH keys or login details, each give a row of their own under the same field
        // name.
        val rows: List<Pair<String, Any?>> = listOf("Login" to xd.login, "Name" to xd.visibleName, "Email" to profile.email?.email,
            "Unverified email" to profile.unverifiedEmail?.email, "Jabber" to profile.jabber?.jabber, "Locale" to profile.locale,
            "Skype" to profile.skypeAccount, "ICQ" to profile.icqAccount, "LinkedIn" to profile.linkedInAccount,
            "Created" to xd.created, "Last access" to xd.lastAccessTime) +
            xd.vcsUserNames.asSequence().map { "VCS user name" to it.userName } +
            xd.sshPublicKeys.asSequence().map { "SSH key" to it.openSshKey } +
            xd.details.asSequence().flatMap { sequenceOf("Login details" to it.login, "Login details email" to it.email?.email,
                "Login details last access address" to it.lastAccessAddress) } +
            listOf("End user agreement accepted" to xd.endUserAgreementConsent?.time, "End user agreement address" to xd.endUserAgreementConsent?.address)
        (listOf("Field" to "Value") + rows.filter { it.second != null })
            .joinToString("\n", postfix = "\n") { (field, value) -> "${field.csv()},${value.toString().csv()}" }
    }

    /**
     * Quotes the whole string and doubles any inner quote, as CSV requires.
     */
    private fun String.csv() = "\"" + replace("\"", "\"\"") + "\""

    /** Mails a new verification link for the user's address that the profile names (the one waiting for verification when it names none). */
    fun verifyContact(userId: String, profile: Profile): JetPassProfile = daoTransaction(container) {
        val xd = resolve(userId, true) as? XdUser ?: throw DataAccessException("Provided user has no profile")
        val address = profile.email?.email
        // With no address in the profile, the unverified email wins over the verified one. With an
        // address, the contact with exactly that address is chosen, or `ItemNotFoundException` is
        // thrown.
        val contact = listOfNotNull(xd.profile.unverifiedEmail, xd.profile.email).firstOrNull { address == null || it.email == address }
            ?: throw ItemNotFoundException("EmailContact", address)
        try {
            contact.withVerificationURL { url ->
                notificationService.verifyEmail(xd.asFMUser(contact.email), XdRoots.rootService.hostService.asFMService(), url)
            }
        } catch (e: NotificationException) {
            // Mail failures surface as a `DataAccessException` and roll back with the transaction.
            throw DataAccessException(e.message, e)
        }
        JetPassProfile(xd.profile, container)
    }

    private fun resolveXdUser(user: User): XdUser =
        resolve(user.id, true) as? XdUser ?: throw ItemNotFoundException(User::class.java.simpleName, user.id)

    private fun XdUser.checkDeletableUser() {
        // Uses the delete rule of `JetPassUserSecurity`, which needs the delete-user permission.
        // On refusal a DELETE security exception names the wrapped user.
        if (!security.canDelete(this)) {
            jetbrains.jetpass.dao.dnq.api.throwSecurityException("DELETE", wrap(this@JetPassUserDAO), this@JetPassUserDAO)
        }
    }

    private companion object {
        /**
         * Number of random characters in an application password.
         */
        const val APPLICATION_PASSWORD_LENGTH = 24
        const val PERMANENT_TOKEN_PREFIX = "perm:"
        /**
         * Number of random characters after the prefix in a permanent token.
         */
        const val PERMANENT_TOKEN_LENGTH = 40
    }
}
