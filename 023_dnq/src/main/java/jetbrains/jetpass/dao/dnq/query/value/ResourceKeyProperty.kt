/*
 * Singleton mutable property reference to XdResource's key, letting code that takes a KProperty1
 * over resources read or assign that key.
 */
package jetbrains.jetpass.dao.dnq.query.value

import jetbrains.jetpass.userManagement.persistence.dnq.XdResource
import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal object ResourceKeyProperty : MutablePropertyReference1() {
    override val name: String
        get() {
            return "key"
        }

    override fun getSignature(): String {
        return "getKey()Ljava/lang/String;"
    }

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(XdResource::class.java)
    }

    /**
     * Reads the key directly from the entity; a receiver of any other type throws on the cast.
     */
    override fun get(receiver: Any?): Any? {
        return (receiver as XdResource).key
    }

    override fun set(receiver: Any?, value: Any?) {
        (receiver as XdResource).key = value as String
    }
}
