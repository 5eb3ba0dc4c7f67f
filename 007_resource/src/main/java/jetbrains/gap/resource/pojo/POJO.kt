package jetbrains.gap.resource.pojo

import com.fasterxml.jackson.annotation.JsonIgnore

/**
 * sourceClazz is left out of JSON, while map is serialized as a property.
 */
interface POJO {
    @get:JsonIgnore
    val sourceClazz: Class<*>

    val map: Map<String, *>
}
