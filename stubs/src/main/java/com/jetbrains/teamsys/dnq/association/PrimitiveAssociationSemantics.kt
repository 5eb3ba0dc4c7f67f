// Stand-in for the entity store library's PrimitiveAssociationSemantics: null-safe property access by name.
package com.jetbrains.teamsys.dnq.association

import jetbrains.exodus.entitystore.Entity

object PrimitiveAssociationSemantics {
    @JvmStatic
    fun get(entity: Entity?, propertyName: String, nullValue: Any?): Any? = entity?.getProperty(propertyName) ?: nullValue

    @JvmStatic
    fun get(entity: Entity?, propertyName: String, propertyType: Class<*>, nullValue: Any?): Any? = get(entity, propertyName, nullValue)

    /** Sets the property; a null value removes it. */
    @JvmStatic
    fun set(entity: Entity, propertyName: String, propertyValue: Comparable<*>?): Comparable<*>? {
        if (propertyValue == null) entity.deleteProperty(propertyName) else entity.setProperty(propertyName, propertyValue)
        return propertyValue
    }

    @JvmStatic
    fun set(entity: Entity, propertyName: String, propertyValue: Comparable<*>?, clazz: Class<*>) {
        set(entity, propertyName, propertyValue)
    }
}
