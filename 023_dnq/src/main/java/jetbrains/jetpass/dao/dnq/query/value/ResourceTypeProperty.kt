/*
 * Mutable property reference to XdResource's type, letting callers that work with KProperty1
 * values read or update the resource type by name.
 */
package jetbrains.jetpass.dao.dnq.query.value

import jetbrains.jetpass.userManagement.persistence.dnq.XdResource
import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal object ResourceTypeProperty : MutablePropertyReference1() {
    override val name: String
        get() {
            return "type"
        }

    override fun getSignature(): String {
        return "getType()Ljava/lang/String;"
    }

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(XdResource::class.java)
    }

    override fun get(receiver: Any?): Any? {
        return (receiver as XdResource).type
    }

    /**
     * Unlike key and name, type is cast to String?, so null is accepted and clears the value.
     */
    override fun set(receiver: Any?, value: Any?) {
        (receiver as XdResource).type = value as String?
    }
}
