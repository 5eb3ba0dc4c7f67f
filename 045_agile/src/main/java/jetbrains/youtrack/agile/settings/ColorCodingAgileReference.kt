/*
 * Exposes ColorCoding.agile as a mutable property reference that reads and writes the linked Agile
 * on a receiver cast to ColorCoding.
 */
package jetbrains.youtrack.agile.settings

import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

private object ColorCodingAgileReference : MutablePropertyReference1() {
    public override fun get(receiver: Any?): Any? {
        return ((receiver as ColorCoding)).agile
    }

    /**
     * The cast is to non-null Agile, so null throws and the link stays unchanged.
     */
    public override fun set(receiver: Any?, value: Any?) {
        ((receiver as ColorCoding)).agile = value as Agile
    }

    public override val name: String
        get() = "agile"

    public override fun getSignature(): String {
        return "getAgile()Ljetbrains/youtrack/agile/settings/Agile;"
    }

    /**
     * The owner is the ColorCoding class, so the reference describes a member of ColorCoding, not
     * of Agile.
     */
    public override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(ColorCoding::class.java)
    }
}
