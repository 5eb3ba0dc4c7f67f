/*
 * Exposes Agile.estimationField, typed as the REST CustomField, as a mutable property reference on
 * receivers cast to Agile.
 */
package jetbrains.youtrack.agile.settings

import jetbrains.charisma.customfields.rest.CustomField
import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

private object EstimationFieldReference : MutablePropertyReference1() {
    public override fun get(receiver: Any?): Any? {
        return ((receiver as Agile)).estimationField
    }

    /**
     * The cast is to CustomField?, so null is accepted and assigned, leaving estimationField null.
     */
    public override fun set(receiver: Any?, value: Any?) {
        ((receiver as Agile)).estimationField = value as CustomField?
    }

    public override val name: String
        get() = "estimationField"

    /**
     * The descriptor's return type is the REST CustomField class, matching the cast in set.
     */
    public override fun getSignature(): String {
        return "getEstimationField()Ljetbrains/charisma/customfields/rest/CustomField;"
    }

    /**
     * The owner is Agile's Kotlin class, which declares estimationField.
     */
    public override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(Agile::class.java)
    }
}
