/*
 * Gives read and write access to XdPermission's operationType through a singleton mutable property
 * reference, usable wherever a KProperty1 over XdPermission is expected.
 */
package jetbrains.jetpass.dao.dnq.query.value

import jetbrains.jetpass.userManagement.persistence.dnq.XdPermission
import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal object PermissionOperationTypeProperty : MutablePropertyReference1() {
    override val name: String
        get() {
            return "operationType"
        }

    /**
     * JVM getter descriptor, meaning no parameters and a java.lang.String result; it pairs with
     * name to identify the getter.
     */
    override fun getSignature(): String {
        return "getOperationType()Ljava/lang/String;"
    }

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(XdPermission::class.java)
    }

    override fun get(receiver: Any?): Any? {
        return (receiver as XdPermission).operationType
    }

    override fun set(receiver: Any?, value: Any?) {
        (receiver as XdPermission).operationType = value as String?
    }
}
