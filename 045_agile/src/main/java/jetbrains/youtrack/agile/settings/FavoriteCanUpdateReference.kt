/*
 * Exposes Agile.favorite as a mutable Boolean property reference that reads and writes favorite on
 * a receiver cast to Agile.
 */
package jetbrains.youtrack.agile.settings

import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

private object FavoriteCanUpdateReference : MutablePropertyReference1() {
    public override fun get(receiver: Any?): Any? {
        return ((receiver as Agile)).favorite
    }

    /**
     * The cast is to Boolean, so a null value throws.
     */
    public override fun set(receiver: Any?, value: Any?) {
        ((receiver as Agile)).favorite = value as Boolean
    }

    public override val name: String
        get() = "favorite"

    /**
     * Z in the descriptor is the JVM primitive boolean, so the getter returns a boolean, not a
     * boxed value.
     */
    public override fun getSignature(): String {
        return "getFavorite()Z"
    }

    public override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(Agile::class.java)
    }
}
