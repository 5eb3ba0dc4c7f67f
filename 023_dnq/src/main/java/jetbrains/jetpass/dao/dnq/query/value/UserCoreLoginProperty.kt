/*
 * Property reference to the login of XdLoginUserDetails, as opposed to UserLoginProperty, which is
 * owned by XdBaseUser; both report the name login and the same descriptor.
 */
package jetbrains.jetpass.dao.dnq.query.value

import jetbrains.jetpass.userManagement.persistence.dnq.XdLoginUserDetails
import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal object UserCoreLoginProperty : MutablePropertyReference1() {
    override val name: String
        get() {
            return "login"
        }

    override fun getSignature(): String {
        return "getLogin()Ljava/lang/String;"
    }

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(XdLoginUserDetails::class.java)
    }

    override fun get(receiver: Any?): Any? {
        return (receiver as XdLoginUserDetails).login
    }

    /**
     * Accepts null through the String? cast, whereas UserLoginProperty requires a non-null login.
     */
    override fun set(receiver: Any?, value: Any?) {
        (receiver as XdLoginUserDetails).login = value as String?
    }
}
