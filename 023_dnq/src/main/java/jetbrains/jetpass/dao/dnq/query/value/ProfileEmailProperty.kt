/*
 * Mutable property reference to XdProfile's email link, whose value is an XdEmailContact entity
 * rather than a string; ProfileEmailsQuery maps profiles to contacts through it.
 */
package jetbrains.jetpass.dao.dnq.query.value

import jetbrains.jetpass.userManagement.persistence.dnq.XdEmailContact
import jetbrains.jetpass.userManagement.persistence.dnq.XdProfile
import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal object ProfileEmailProperty : MutablePropertyReference1() {
    override val name: String
        get() {
            return "email"
        }

    override fun getSignature(): String {
        // The descriptor returns the XdEmailContact class, matching the entity type held by the
        // link.
        return "getEmail()Ljetbrains/jetpass/userManagement/persistence/dnq/XdEmailContact;"
    }

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(XdProfile::class.java)
    }

    override fun get(receiver: Any?): Any? {
        return (receiver as XdProfile).email
    }

    /**
     * A null value is allowed by the XdEmailContact? cast and unlinks the contact.
     */
    override fun set(receiver: Any?, value: Any?) {
        (receiver as XdProfile).email = value as XdEmailContact?
    }
}
