/*
 * Exposes Agile.visibleForProjectBased as a mutable Boolean property reference, reading and
 * writing it on a receiver cast to Agile.
 */
package jetbrains.youtrack.agile.settings

import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

private object VisibleForProjectBasedAltReference : MutablePropertyReference1() {
    public override fun get(receiver: Any?): Any? {
        return ((receiver as Agile)).visibleForProjectBased
    }

    /**
     * The cast is to non-null Boolean, so null throws instead of changing visibleForProjectBased.
     */
    public override fun set(receiver: Any?, value: Any?) {
        ((receiver as Agile)).visibleForProjectBased = value as Boolean
    }

    public override val name: String
        get() = "visibleForProjectBased"

    /**
     * The descriptor names getVisibleForProjectBased with a primitive boolean return, written as
     * Z.
     */
    public override fun getSignature(): String {
        return "getVisibleForProjectBased()Z"
    }

    public override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(Agile::class.java)
    }
}
