/*
 * Stores application passwords as entities owned by a user, keeping only a Base64 SHA-256 digest
 * of each one. A login attempt is checked by hashing the candidate through the companion's hash
 * and comparing the two strings. The creation time is stamped at flush when the caller left it
 * unset.
 */
package jetbrains.jetpass.userManagement.persistence.dnq.totp

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.jetpass.userManagement.accessLog.AccessLogSaver
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObject
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObjectNaturalEntityType
import kotlinx.dnq.xdDateTimeProp
import kotlinx.dnq.xdParent
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp
import org.joda.time.DateTime
import java.security.MessageDigest
import java.util.Base64

private val accessLogSaver: AccessLogSaver by SpringUtils.bean()

/**
 * A password for clients that can't do two-factor logins: only its hash is kept, with the time,
 * address and agent of its last use.
 */
class XdApplicationPassword(entity: Entity) : XdUUIDObject(entity) {
    companion object : XdUUIDObjectNaturalEntityType<XdApplicationPassword>("JPApplicationPassword") {
        /**
         * The digest is deterministic: the same password always gives the same 44-character string
         * (32 digest bytes in Base64 with padding), which is why matches can compare by plain
         * equality.
         */
        fun hash(password: String): String =
            Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(password.toByteArray()))
    }

    var user: XdBaseUser by xdParent(XdBaseUser::applicationPasswords)
    var name by xdRequiredStringProp(trimmed = true)
    var passwordHash by xdStringProp()
    var creationTime by xdDateTimeProp()
    var lastAccessTime by xdDateTimeProp()
    var lastAccessAddress by xdStringProp()
    var lastAccessUserAgent by xdStringProp()

    override val presentation: String
        get() = name

    // Returns false while passwordHash is null, since hash never returns null.
    fun matches(password: String): Boolean = passwordHash == hash(password)

    override fun beforeFlush() {
        super.beforeFlush()
        // Only new entities are stamped, and a creation time the caller set beforehand is kept.
        if (isNew && creationTime == null) {
            creationTime = DateTime.now()
        }
    }
}
