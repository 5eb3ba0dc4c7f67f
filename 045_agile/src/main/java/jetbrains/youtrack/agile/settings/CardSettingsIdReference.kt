/*
 * Exposes CardSettings.id as a read-only property reference: get casts the receiver to
 * CardSettings and returns its String id.
 */
package jetbrains.youtrack.agile.settings

import kotlin.jvm.internal.PropertyReference1
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

/**
 * It extends PropertyReference1, not the mutable variant, so it has no set.
 */
private object CardSettingsIdReference : PropertyReference1() {
    public override fun get(receiver: Any?): Any? {
        return ((receiver as CardSettings)).id
    }

    public override val name: String
        get() = "id"

    public override fun getSignature(): String {
        return "getId()Ljava/lang/String;"
    }

    public override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(CardSettings::class.java)
    }
}
