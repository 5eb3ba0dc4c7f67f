/*
 * Singleton mutable property reference to XdBaseUser's login, so user queries and suggestions can
 * access the login by name.
 */
package jetbrains.jetpass.dao.dnq.query.value

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal object UserLoginProperty : MutablePropertyReference1() {
    override val name: String
        get() {
            return "login"
        }

    override fun getSignature(): String {
        return "getLogin()Ljava/lang/String;"
    }

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(XdBaseUser::class.java)
    }

    override fun get(receiver: Any?): Any? {
        return (receiver as XdBaseUser).login
    }

    /**
     * The value is cast to non-null String, so a null login throws instead of being stored.
     */
    override fun set(receiver: Any?, value: Any?) {
        (receiver as XdBaseUser).login = value as String
    }
}
