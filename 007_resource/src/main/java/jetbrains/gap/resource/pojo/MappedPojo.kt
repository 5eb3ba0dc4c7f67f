package jetbrains.gap.resource.pojo

import jetbrains.gap.resource.Entity
import java.util.LinkedHashMap

/**
 * Entity backed by a map of deserialized values.
 */
class MappedPojo(override val map: LinkedHashMap<String, *>): Entity(), POJO {
    /**
     * Throws when "id" is missing or not a string.
     */
    override val id: String
        get() = map["id"] as String

    /**
     * A map-backed entity has no source class, so reading this property throws.
     */
    override val sourceClazz: Class<*>
        get() = throw UnsupportedOperationException()
}
