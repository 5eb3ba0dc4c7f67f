/*
 * Exposes Agile.colorCoding as a one-argument mutable property reference, so code that takes a
 * KMutableProperty1 can read and write a board's color coding through get and set.
 */
package jetbrains.youtrack.agile.settings

import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

/**
 * Both accessors cast the receiver to Agile, so any other receiver type fails with
 * ClassCastException.
 */
private object AgileColorCodingReference : MutablePropertyReference1() {
    public override fun get(receiver: Any?): Any? {
        return ((receiver as Agile)).colorCoding
    }

    /**
     * The value is cast to nullable ColorCoding, so null is accepted and stored as is.
     */
    public override fun set(receiver: Any?, value: Any?) {
        ((receiver as Agile)).colorCoding = value as ColorCoding?
    }

    public override val name: String
        get() = "colorCoding"

    public override fun getSignature(): String {
        return "getColorCoding()Ljetbrains/youtrack/agile/settings/ColorCoding;"
    }

    public override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(Agile::class.java)
    }
}
