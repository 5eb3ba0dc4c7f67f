package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.dnq.SpringStoreContainer
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import kotlinx.dnq.xdStringProp
import java.util.UUID

/** An email address; verified once its owner followed the link sent to it. */
class XdEmailContact(entity: Entity) : XdContact(entity) {
    companion object : XdNaturalEntityType<XdEmailContact>("JPEmailContact", SpringStoreContainer) {
        /** Verifies the address that waits for the code, which is used up; null when none waits for it. */
        fun verify(code: String): XdEmailContact? = query(XdEmailContact::verificationCode eq code).firstOrNull()?.also {
            it.verified = true
            // Clearing the code makes it work once; a second verify with the same code finds
            // nothing and returns null.
            it.verificationCode = null
        }
    }

    /**
     * May be null, and userName is then empty. An address without "@" gives the whole address as
     * userName.
     */
    var email by xdStringProp(trimmed = true)
    var verificationCode by xdStringProp()

    /** The part of the address before the "@". */
    val userName: String
        get() = email?.substringBefore('@') ?: ""

    /** Makes a new verification code and passes the URL that verifies it to [send]. */
    fun withVerificationURL(send: (String) -> Unit) {
        val code = UUID.randomUUID().toString()
        // Stored before the URL is sent. Any earlier code is replaced, so older links stop
        // verifying.
        verificationCode = code
        send(urlDAO.getVerifyContactURL(code).toASCIIString())
    }
}
