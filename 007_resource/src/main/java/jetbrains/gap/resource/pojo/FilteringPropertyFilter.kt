/*
 * Decides, property by property, whether Jackson writes a property. A property passes when its
 * name is in fields, has a sub-filter, or is "$type" while implicit type is off. While an accepted
 * property is written, this filter is pushed onto the provider's stack and popped afterwards. Map
 * values that use bean serializers are rebound through reflection on Jackson internals so that
 * their filter id is the property name. Every 256th accepted property also polls the thread's
 * cancellation policy.
 */
package jetbrains.gap.resource.pojo

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.SerializerProvider
import com.fasterxml.jackson.databind.jsonFormatVisitors.JsonObjectFormatVisitor
import com.fasterxml.jackson.databind.node.ObjectNode
import com.fasterxml.jackson.databind.ser.BeanSerializer
import com.fasterxml.jackson.databind.ser.PropertyFilter
import com.fasterxml.jackson.databind.ser.PropertyWriter
import com.fasterxml.jackson.databind.ser.std.BeanSerializerBase
import com.fasterxml.jackson.databind.ser.std.MapProperty
import java.lang.reflect.InvocationTargetException

class FilteringPropertyFilter(val entityClass: Class<*>?, private val fields: Set<String> = emptySet(), internal val subfilters: Map<String, FilteringPropertyFilter> = emptyMap()) : PropertyFilter {

    /**
     * Runs block only for accepted names. A rejected name is skipped with nothing written, so the
     * whole field is absent from the output.
     */
    private fun include(prov: SerializerProvider, fieldName: String, block: () -> Unit) {
        if (fields.contains(fieldName) || subfilters.containsKey(fieldName) || (!GapFilteringJsonProvider.IMPLICIT_TYPE_ENABLED && (fieldName == "\$type"))) {
            val provider = prov.filterProvider
            // only consult the cancellation policy every 256 calls
            if ((++serializationTimeoutCheckCounter and 0xFF) == 0) {
                // The getter falls back to a disabled policy, so the safe calls only satisfy the
                // nullable type.
                if (cancellationPolicy?.needToCancel() == true) {
                    cancellationPolicy?.cancel()
                }
            }
            // With any other provider, the write runs without recording this filter.
            when (provider) {
                is PublicMorozovProvider -> {
                    provider.push(this)
                    block()
                    provider.pop()
                }
                is FilteringFilterProvider -> {
                    provider.stack.push(this)
                    block()
                    provider.stack.pop()
                }
                else -> block()
            }
        }
    }

    override fun serializeAsField(pojo: Any, jgen: JsonGenerator, prov: SerializerProvider, writer: PropertyWriter) {
        val name = writer.name
        include(prov, name) {
            if (writer is MapProperty) {
                val map = try {
                    valueSerializerField.get(writer)
                } catch (exec: InvocationTargetException) {
                    throw exec.targetException
                }
                // When map values use a BeanSerializer, the writer is reset with the same name and
                // key serializer and a serializer copy whose filter id is the property name.
                if (map is BeanSerializer) {
                    writer.reset(name, try {
                        keySerializerField.get(writer) as JsonSerializer<Any>
                    } catch (exec: InvocationTargetException) {
                        throw exec.targetException
                    }, try {
                        // Unwrapping InvocationTargetException rethrows the exception that
                        // withFilterId itself raised.
                        withFilterIdMethod.invoke(map, name)
                    } catch (exec: InvocationTargetException) {
                        throw exec.targetException
                    } as BeanSerializerBase)
                }
            }
            writer.serializeAsField(pojo, jgen, prov)
        }
    }

    override fun serializeAsElement(elementValue: Any, jgen: JsonGenerator, prov: SerializerProvider, writer: PropertyWriter) {
        val name = writer.name
        include(prov, name) {
            writer.serializeAsElement(elementValue, jgen, prov)
        }
    }

    override fun depositSchemaProperty(writer: PropertyWriter, propertiesNode: ObjectNode, prov: SerializerProvider) {
        val name = writer.name
        include(prov, name) {
            writer.depositSchemaProperty(propertiesNode, prov)
        }
    }

    override fun depositSchemaProperty(writer: PropertyWriter, objectVisitor: JsonObjectFormatVisitor, prov: SerializerProvider) {
        val name = writer.name
        include(prov, name) {
            writer.depositSchemaProperty(objectVisitor, prov)
        }
    }

    fun findSubFilter(fieldName: String): FilteringPropertyFilter? = subfilters[fieldName]

    companion object {
        /**
         * These are looked up once when the class initialises, so if Jackson lacks these private
         * members, loading the class fails.
         */
        val keySerializerField = MapProperty::class.java.getDeclaredField("_keySerializer").apply { isAccessible = true }
        val valueSerializerField = MapProperty::class.java.getDeclaredField("_valueSerializer").apply { isAccessible = true }
        val withFilterIdMethod = BeanSerializer::class.java.getDeclaredMethod("withFilterId", Any::class.java).apply { isAccessible = true }
        internal var serializationTimeoutCheckCounter = 0
    }
}
