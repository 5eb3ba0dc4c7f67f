/*
 * Exposes XdEmailContact's email as a singleton mutable property reference, so code that expects a
 * KProperty1 over email contacts can read and write it by name.
 */
package jetbrains.jetpass.dao.dnq.query.value

import jetbrains.jetpass.userManagement.persistence.dnq.XdEmailContact
import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal object EmailContactEmailProperty : MutablePropertyReference1() {
    override val name: String
        get() {
            return "email"
        }

    override fun getSignature(): String {
        return "getEmail()Ljava/lang/String;"
    }

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(XdEmailContact::class.java)
    }

    override fun get(receiver: Any?): Any? {
        return (receiver as XdEmailContact).email
    }

    /**
     * The value is cast to String?, so null is accepted and clears the email, while a receiver
     * that is not an XdEmailContact fails the cast and throws.
     */
    override fun set(receiver: Any?, value: Any?) {
        (receiver as XdEmailContact).email = value as String?
    }
}
