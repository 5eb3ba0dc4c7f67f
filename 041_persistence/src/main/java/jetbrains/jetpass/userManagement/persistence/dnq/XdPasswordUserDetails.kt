package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.link.OnDeletePolicy.CLEAR
import kotlinx.dnq.util.hasChanges
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdStringProp
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query

/** Details with a password kept as a salted hash. */
abstract class XdPasswordUserDetails(entity: Entity) : XdBaseUserDetails(entity) {
    companion object : XdUUIDObjectNaturalEntityType<XdPasswordUserDetails>("JPPasswordUserDetails") {
        /**
         * One generator for all salts.
         */
        private val random = SecureRandom()

        /**
         * The details whose login (else email) and password match, of a user who is not banned;
         * null when there are none.
         */
        fun login(username: String, password: String, serviceId: String?): XdPasswordUserDetails? {
            // Surrounding spaces are ignored.
            val name = username.trim()
            val byLogin = query(XdBaseUserDetails::login eq name).asSequence()
            // The email match scans all details and ignores case. The sequences are lazy, so this
            // scan runs only when no login match passes.
            val byEmail = all().asSequence().filter { it.email?.email.equals(name, ignoreCase = true) }
            // Login matches are tried before email ones; the first whose password matches and
            // whose user is not banned wins.
            return (byLogin + byEmail).firstOrNull { it.matches(password) && !it.user.banned }
        }

        /**
         * The salt goes before the password, both UTF-8. A SHA-256 digest is 32 bytes, so 44
         * Base64 characters.
         */
        internal fun hash(password: String, salt: String): String =
            Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest((salt + password).toByteArray()))
    }

    /** The hash of the password and the salt. */
    var password by xdStringProp()
    /**
     * A null salt counts as empty when checking.
     */
    var salt by xdStringProp()

    /** Set on MD5 hashes (hex, over the salt and the password) that another system made; they are replaced at the next password change. */
    var md5 by xdBooleanProp()
    var passwordChangeRequired by xdBooleanProp()

    /** The service the user registered from. */
    var originService: XdService? by xdLink0_1(XdService, onTargetDelete = CLEAR)

    fun setPlainPassword(plain: String) {
        // 16 random bytes make 24 Base64 characters, ending in "==".
        val newSalt = ByteArray(16).also { random.nextBytes(it) }.let { Base64.getEncoder().encodeToString(it) }
        salt = newSalt
        // Cleared so that matches checks with SHA-256 again.
        md5 = false
        password = hash(plain, newSalt)
    }

    /** A password hashed elsewhere with SHA-256 (Base64 over the salt, if any, and the password). */
    fun setSHAPassword(hashedValue: String, salt: String?) {
        // Stored as given; a null salt counts as empty in matches.
        this.salt = salt
        md5 = false
        password = hashedValue
    }

    fun setMD5Password(hashedValue: String, salt: String?) {
        this.salt = salt
        md5 = true
        password = hashedValue
    }

    fun matches(plain: String): Boolean {
        // Details without a password never match.
        val stored = password ?: return false
        val currentSalt = salt ?: ""
        return if (md5) {
            val digest = MessageDigest.getInstance("MD5").digest((currentSalt + plain).toByteArray())
            // The 16-byte digest becomes 32 lowercase hex digits; case is ignored, so uppercase
            // hex made elsewhere matches too.
            stored.equals(digest.joinToString("") { "%02x".format(it) }, ignoreCase = true)
        } else {
            stored == hash(plain, currentSalt)
        }
    }

    /** A random password that nobody knows; the user must set a new one. */
    override fun resetSecret() {
        // A random UUID nobody is told, so logging in by password fails until a new one is set.
        setPlainPassword(UUID.randomUUID().toString())
        passwordChangeRequired = true
    }

    /**
     * New details don't count, so creating them is no password change.
     */
    fun hasPasswordChanged(): Boolean = !isNew && hasChanges(XdPasswordUserDetails::password)
}
