/*
 * Exposes Agile.name as a mutable property reference: get reads the board name and set writes it
 * on a receiver cast to Agile.
 */
package jetbrains.youtrack.agile.settings

import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

private object AgileNameReference : MutablePropertyReference1() {
    public override fun get(receiver: Any?): Any? {
        return ((receiver as Agile)).name
    }

    /**
     * The cast is to non-null String, so a null value throws before the assignment runs.
     */
    public override fun set(receiver: Any?, value: Any?) {
        ((receiver as Agile)).name = value as String
    }

    public override val name: String
        get() = "name"

    /**
     * The descriptor names the JVM getter getName with a String return type.
     */
    public override fun getSignature(): String {
        return "getName()Ljava/lang/String;"
    }

    public override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(Agile::class.java)
    }
}
