/*
 * Sets up an administrator account in the persistent user store when no users exist or when
 * restore is set. init first finds or creates the admin in one transaction, then grants the
 * configured roles in the Global project in a second one. To find an existing admin it tries uuid,
 * then login, then verified email, then visible name. The first match is updated in place: name,
 * login, unban, credentials, password, and two-factor authentication turned off.
 */
package jetbrains.jetpass.service.bean

import java.util.NoSuchElementException

import jetbrains.jetpass.api.security.Role
import jetbrains.jetpass.auth.module.core.dnq.xd.XdCoreAuthModule
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdEmailContact
import jetbrains.jetpass.userManagement.persistence.dnq.XdHistoryUUID
import jetbrains.jetpass.userManagement.persistence.dnq.XdLoginUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdMergeAction
import jetbrains.jetpass.userManagement.persistence.dnq.XdRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdRoots
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import jetbrains.jetpass.userManagement.persistence.password.WeakPasswordValidationException
import jetbrains.ring.license.checker.LicenseLimitException

import kotlinx.dnq.query.and
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.filterIsInstance
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.isEmpty
import kotlinx.dnq.query.matches
import kotlinx.dnq.query.none
import kotlinx.dnq.query.or
import kotlinx.dnq.query.query
import kotlinx.dnq.query.single
import kotlinx.dnq.query.singleOrNull

import mu.KLogging

class Admin(
        var name: String,
        var login: String,
        var password: String
) {
    var restore = false

    var uuid: String? = null
    var email: String? = null
    var roles: List<Role> = emptyList()

    fun init() {
        // The emptiness check runs before any write, so a store that already has users is left
        // untouched unless restore is true.
        val noUsers = legacyTransactional { XdUser.all().isEmpty() }

        if (restore || noUsers) {
            val user = getOrCreateAdmin()
            updateAdminRoles(user)
        }
    }

    private fun updateAdminRoles(user: XdUser) {
        legacyTransactional { txn ->
            val persistentRoles = roles.mapNotNull { role ->
                XdRole.all().firstOrNull(XdRole::key eq role.key)
            }
            // Each role is flushed on its own, so a license limit on one role is reverted without
            // losing roles already flushed.
            persistentRoles.forEach { persistentRole ->
                try {
                    user.addRole(XdRoots.getGlobalProject(), persistentRole)
                    txn.flush()
                } catch (e: LicenseLimitException) {
                    logger.warn("Cannot reset role ${persistentRole.key} in Global project for $login: ${e.message}")
                    txn.revert()
                }
            }
        }
    }

    fun getOrCreateAdmin(): XdUser {
        return legacyTransactional {
            // The local copy of the nullable property allows smart casts inside the lambdas below.
            val uuid = uuid

            logger.info("Try to resolve admin: $name")
            // A new user gets the configured uuid only when one is set.
            val user = tryResolveAdmin() ?: XdUser.new(login).apply {
                if (uuid != null) this.uuid = uuid
                logger.info { "Admin [${this.uuid}] was created" }
            }

            user.visibleName = name
            user.banned = false
            if (user.login != login) {
                user.login = login
            }


            // Reached when the user was found by login, email or name and has a different uuid.
            // The configured uuid is then added to the history once, and the none check prevents
            // duplicate entries.
            if (uuid != null && user.uuid != uuid) {
                if (user.history.none(XdHistoryUUID::uuid eq uuid)) {
                    user.history.add(XdHistoryUUID.new(uuid, XdMergeAction.MERGE))
                }

            }

            // Existing credentials match on either the configured login or an email contact equal
            // to the configured email.
            val creds = user.details.filterIsInstance(XdLoginUserDetails).firstOrNull(
                    (XdLoginUserDetails::login eq login) or (XdLoginUserDetails::email matches (XdEmailContact::email eq email))
            )

            creds?.let { creds ->
                creds.login = login
                creds.createOrUpdateEmailContact(email, true)
                try {
                    // A weak password is logged and the old password is kept, but the login and
                    // email updates above still apply.
                    creds.setPlainPassword(password)
                } catch (e: WeakPasswordValidationException) {
                    logger.error { "Failed to update admin's password: ${e.message}" }
                }
            } ?: XdLoginUserDetails.new(login, password, XdCoreAuthModule.instance).apply {
                createOrUpdateEmailContact(this@Admin.email, true)
                user.details.add(this)
            }

            user.twoFactorAuthentication?.takeIf { it.enabled }?.let {
                it.enabled = false
                logger.debug { "Disabled two-factor authentication for admin user" }
            }

            // The core auth module is re-enabled if it was disabled.
            XdCoreAuthModule.instance.takeIf { it.disabled }?.let { it.disabled = false }

            user
        }
    }

    /**
     * The first non-null result wins: a uuid match takes precedence over login, login over email,
     * and email over name.
     */
    private fun tryResolveAdmin() = resolveUserByUUID()
            ?: resolveUserByLogin()
            ?: resolveUserByEmail()
            ?: resolveUserByName()

    private fun resolveUserByUUID(): XdUser? = uuid?.let { uuid ->
        val resolvedUser = XdBaseUser.resolve(uuid)
        // A uuid that resolves to something other than a plain user is logged and falls through to
        // the login lookup.
        if (resolvedUser is XdUser) {
            resolvedUser
        } else {
            if (resolvedUser != null) {
                logger.warn("Can't resolve admin user $name by uuid, it is not a plain user: $resolvedUser")
            }
            null
        }
    }

    private fun resolveUserByLogin(): XdUser? = try {
        // No match gives null, and several users with this login also give null, with a warning.
        XdUser.query(XdUser::login eq login).single()
    } catch (e: NoSuchElementException) {
        null
    } catch (e: IllegalArgumentException) {
        logger.warn("Can't resolve admin user by login $login. It is not unique")
        null
    }

    private fun resolveUserByEmail(): XdUser? = email?.let { email ->
        XdEmailContact.all().firstOrNull(XdEmailContact::email eq email and (XdEmailContact::verified eq true))?.user
    }

    private fun resolveUserByName(): XdUser? = try {
        // singleOrNull gives null when no user matches, and duplicate names are caught below with
        // a warning.
        XdUser.query(XdUser::visibleName eq name).singleOrNull()
    } catch (e: NoSuchElementException) {
        null
    } catch (e: IllegalArgumentException) {
        logger.warn("Can't resolve admin user by name $name. It is not unique")
        null
    }

    companion object : KLogging()
}
