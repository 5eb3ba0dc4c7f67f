/*
 * Keeps one property value for an entity. For a POJO entity the value lives in the entity's map,
 * keyed by the property name. For any other entity it lives in this delegate's own field.
 */
package jetbrains.gap.resource.metadata

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.pojo.POJO
import kotlin.reflect.KProperty

class Nullable<Self : Entity, Target>(meta: PropertyMetaData<Self, Target> = simple(), value: Target)
    : PropertyDelegate<Self, Target>(meta) {

    private var value = value

    override fun getValue(thisRef: Self, property: KProperty<*>): Target {
        if (thisRef is POJO) {
            return getPojo(thisRef, property)
        }
        return value
    }

    override fun setValue(thisRef: Self, property: KProperty<*>, value: Target) {
        if (thisRef is POJO) {
            (thisRef.map as MutableMap<String, Target>)[property.name] = value
        } else {
            // After a non-POJO write, the entity is handed the property through provide; POJO
            // writes skip this call.
            this.value = value
            thisRef.provide(property)
        }
    }

    override fun cloneWith(meta: PropertyMetaData<Self, Target>): PropertyDelegate<Self, Target> {
        // The copy starts with the value currently held.
        return Nullable(meta, value)
    }
}
