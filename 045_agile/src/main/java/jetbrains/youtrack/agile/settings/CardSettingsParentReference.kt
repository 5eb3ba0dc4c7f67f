/*
 * Exposes CardSettings.parent, typed Agile, as a mutable property reference that reads and writes
 * the parent on a receiver cast to CardSettings.
 */
package jetbrains.youtrack.agile.settings

import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

private object CardSettingsParentReference : MutablePropertyReference1() {
    public override fun get(receiver: Any?): Any? {
        return ((receiver as CardSettings)).parent
    }

    /**
     * The value is cast to non-null Agile, so null or a non-Agile value fails before anything is
     * assigned.
     */
    public override fun set(receiver: Any?, value: Any?) {
        ((receiver as CardSettings)).parent = value as Agile
    }

    public override val name: String
        get() = "parent"

    public override fun getSignature(): String {
        return "getParent()Ljetbrains/youtrack/agile/settings/Agile;"
    }

    /**
     * The owner is the CardSettings class, even though the value type is Agile.
     */
    public override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(CardSettings::class.java)
    }
}
