/*
 * Extends Jackson's bean serializer so JSON already written for an entity can be reused within one
 * serialization. The cache must be switched on by a system property, and the bean must have a
 * FilteringPropertyFilter. In that case the entity is first rendered into a byte buffer through a
 * separate generator. The text is stored in a GapRequestJsonCache, which is kept as a provider
 * attribute, and is then written raw. Later hits write the stored text directly, and every other
 * bean takes the normal BeanSerializer path.
 */
package jetbrains.gap.resource.pojo

import com.fasterxml.jackson.core.JsonEncoding
import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.JavaType
import com.fasterxml.jackson.databind.SerializerProvider
import com.fasterxml.jackson.databind.jsontype.TypeSerializer
import com.fasterxml.jackson.databind.ser.BeanPropertyWriter
import com.fasterxml.jackson.databind.ser.BeanSerializer
import com.fasterxml.jackson.databind.ser.BeanSerializerBuilder
import com.fasterxml.jackson.databind.ser.impl.ObjectIdWriter
import com.fasterxml.jackson.databind.ser.std.BeanSerializerBase

import jetbrains.gap.resource.Entity

class GapBeanSerializer : BeanSerializer {
    constructor(type: JavaType,
                builder: BeanSerializerBuilder,
                properties: Array<BeanPropertyWriter>?,
                filteredProperties: Array<BeanPropertyWriter>?) : super(type, builder, properties, filteredProperties)

    constructor(src: GapBeanSerializer, objectIdWriter: ObjectIdWriter?, filterId: Any?) : super(src, objectIdWriter, filterId)

    /**
     * Returns the Gap subclass when Jackson rebuilds the serializer with another filter id, so
     * caching is not lost on filtered copies.
     */
    override fun withFilterId(filterId: Any?): BeanSerializerBase {
        return GapBeanSerializer(this, _objectIdWriter, filterId)
    }

    override fun serializeWithType(bean: Any?, jgen: JsonGenerator, provider: SerializerProvider, typeSer: TypeSerializer?) {
        // Reuses JSON already produced for the same entity and subfilters within the current serialization
        if (SERIALIZER_CACHE_ENABLED && bean != null && _propertyFilterId != null) {
            val filter = findPropertyFilter(provider, _propertyFilterId, bean)
            if (filter is FilteringPropertyFilter && bean is Entity) {
                // Key pairs the entity id with its class and the filter itself, so one entity
                // rendered under different filters (leaf filters with other fields included), or
                // entities of two types with one id, are cached separately.
                val key = bean.id to Pair(bean.javaClass, filter)
                val cache = getOrCreateJsonCache(provider)
                val s = cache.get(key)
                // On a hit, serialization is skipped and the cached text is inserted verbatim.
                if (s != null) {
                    jgen.writeRawValue(s)
                    return
                }
                val out = GapLightByteArrayOutputStream()
                val codec = jgen.codec
                val factory = GapJsonFactory(codec)
                // A separate generator that shares the outer codec renders the entity into the
                // buffer, so its exact text can be captured for the cache.
                val dataGenerator = factory.createGenerator(out, JsonEncoding.UTF8)
                super.serializeWithType(bean, dataGenerator, provider, typeSer)
                dataGenerator.flush()
                val written = String(out.toByteArray(), 0, out.size(), Charsets.UTF_8)
                cache.put(key, written)
                jgen.writeRawValue(written)
                return
            }
        }
        super.serializeWithType(bean, jgen, provider, typeSer)
    }

    private fun getOrCreateJsonCache(provider: SerializerProvider): GapRequestJsonCache {
        // Created lazily when the first entity is cached, then shared by all later lookups through
        // the same provider.
        val cache = provider.getAttribute(SERIALIZER_CACHE_KEY) as GapRequestJsonCache?
        if (cache != null) return cache
        val newCache = GapRequestJsonCache()
        provider.setAttribute(SERIALIZER_CACHE_KEY, newCache)
        return newCache
    }

    companion object {
        val SERIALIZER_CACHE = "jetbrains.gap.serialization.serializerCache"
        /**
         * True only when the JVM system property of that name equals "true"; it is read once, when
         * the class loads.
         */
        val SERIALIZER_CACHE_ENABLED = java.lang.Boolean.getBoolean(SERIALIZER_CACHE)
        /**
         * A plain Object used as an identity key, so no other attribute key can match it by
         * equality.
         */
        val SERIALIZER_CACHE_KEY = Object()
    }
}
