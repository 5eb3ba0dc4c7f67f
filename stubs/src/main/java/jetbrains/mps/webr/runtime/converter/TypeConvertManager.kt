// Stand-in for the web runtime's TypeConvertManager: turns request strings into values of a named type and back; for
// entities the string is an entity id ("type-local") read in the current store session.
package jetbrains.mps.webr.runtime.converter

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.PersistentEntityId
import jetbrains.teamsys.dnq.runtime.util.DnqUtils

class TypeConvertManager {
    /** The value, or null when the string names nothing of the type. */
    fun fromString(source: String?, className: String): Any? {
        if (source == null) return null
        return when (className) {
            Entity::class.java.name -> entityFromString(source)
            String::class.java.name -> source
            Int::class.javaObjectType.name -> source.toIntOrNull()
            Long::class.javaObjectType.name -> source.toLongOrNull()
            Boolean::class.javaObjectType.name -> source.toBoolean()
            else -> throw IllegalArgumentException("No conversion from a string to $className")
        }
    }

    /** The string that [fromString] reads back: an entity's id; null gives an empty string. */
    fun toString(value: Any?): String = when (value) {
        null -> ""
        is Entity -> value.toIdString()
        else -> value.toString()
    }

    private fun entityFromString(source: String): Entity? {
        val parts = source.split('-')
        if (parts.size != 2) return null
        val typeId = parts[0].toIntOrNull() ?: return null
        val localId = parts[1].toLongOrNull() ?: return null
        return try {
            DnqUtils.getCurrentTransientSession().getEntity(PersistentEntityId(typeId, localId)).takeUnless { it.isRemoved }
        } catch (e: RuntimeException) {
            null
        }
    }
}
