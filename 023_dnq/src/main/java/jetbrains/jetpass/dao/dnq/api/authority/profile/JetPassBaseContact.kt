/*
 * Copies a stored contact into a plain API object of the matching kind. The factory picks an
 * e-mail or a Jabber contact by the entity's class. Each constructor reads its fields from the
 * entity at once, so the object needs no transaction later.
 */
package jetbrains.jetpass.dao.dnq.api.authority.profile

import jetbrains.jetpass.api.authority.profile.Contact
import jetbrains.jetpass.api.authority.profile.EmailContact
import jetbrains.jetpass.api.authority.profile.JabberContact
import jetbrains.jetpass.userManagement.persistence.dnq.XdContact
import jetbrains.jetpass.userManagement.persistence.dnq.XdEmailContact
import jetbrains.jetpass.userManagement.persistence.dnq.XdJabberContact

/**
 * A contact of a user, read when it is made so that it can be used outside the transaction.
 */
abstract class JetPassBaseContact(xd: XdContact) : Contact {
    override val isVerified: Boolean? = xd.verified

    companion object {
        /**
         * Any other contact entity fails with its store type name in the message; there is no
         * generic fallback.
         */
        fun toContact(xd: XdContact): JetPassBaseContact = when (xd) {
            is XdEmailContact -> JetPassEmailContact(xd)
            is XdJabberContact -> JetPassJabberContact(xd)
            else -> throw IllegalArgumentException("Unknown contact: ${xd.entity.type}")
        }
    }
}

class JetPassEmailContact(xd: XdEmailContact) : JetPassBaseContact(xd), EmailContact {
    override val email: String? = xd.email
}

class JetPassJabberContact(xd: XdJabberContact) : JetPassBaseContact(xd), JabberContact {
    override val jabber: String? = xd.jabber
}
