/*
 * Property reference object for XdRole's name, with getOwner returning the XdRole Kotlin class as
 * the declaring container for reflection.
 */
package jetbrains.jetpass.dao.dnq.query.value

import jetbrains.jetpass.userManagement.persistence.dnq.XdRole
import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal object RoleNameProperty : MutablePropertyReference1() {
    override val name: String
        get() {
            return "name"
        }

    override fun getSignature(): String {
        return "getName()Ljava/lang/String;"
    }

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(XdRole::class.java)
    }

    override fun get(receiver: Any?): Any? {
        return (receiver as XdRole).name
    }

    /**
     * Writes require a non-null String; null or a non-role receiver throws on the cast.
     */
    override fun set(receiver: Any?, value: Any?) {
        (receiver as XdRole).name = value as String
    }
}
