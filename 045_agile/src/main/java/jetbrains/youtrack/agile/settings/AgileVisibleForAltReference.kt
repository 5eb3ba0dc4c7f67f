/*
 * Exposes Agile.visibleFor, typed UserGroup, as a mutable property reference that reads and writes
 * that value on a receiver cast to Agile.
 */
package jetbrains.youtrack.agile.settings

import jetbrains.charisma.persistent.security.UserGroup
import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

private object AgileVisibleForAltReference : MutablePropertyReference1() {
    public override fun get(receiver: Any?): Any? {
        return ((receiver as Agile)).visibleFor
    }

    /**
     * The value is cast to non-null UserGroup, so set throws on null instead of clearing
     * visibleFor.
     */
    public override fun set(receiver: Any?, value: Any?) {
        ((receiver as Agile)).visibleFor = value as UserGroup
    }

    public override val name: String
        get() = "visibleFor"

    /**
     * The name and descriptor identify the property as visibleFor, read through getVisibleFor,
     * which returns a UserGroup.
     */
    public override fun getSignature(): String {
        return "getVisibleFor()Ljetbrains/charisma/persistent/security/UserGroup;"
    }

    public override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(Agile::class.java)
    }
}
