/*
 * Exposes Agile.owner as a mutable property reference with User as the value type, reading and
 * writing the owner on a receiver cast to Agile.
 */
package jetbrains.youtrack.agile.settings

import jetbrains.charisma.persistence.user.User
import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

private object AgileOwnerReference : MutablePropertyReference1() {
    public override fun get(receiver: Any?): Any? {
        return ((receiver as Agile)).owner
    }

    /**
     * The cast is to User?, so null is stored as a cleared owner, and a value of any other type
     * fails the cast.
     */
    public override fun set(receiver: Any?, value: Any?) {
        ((receiver as Agile)).owner = value as User?
    }

    public override val name: String
        get() = "owner"

    /**
     * The descriptor's return type is the persistence User class, matching the cast in set.
     */
    public override fun getSignature(): String {
        return "getOwner()Ljetbrains/charisma/persistence/user/User;"
    }

    public override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(Agile::class.java)
    }
}
