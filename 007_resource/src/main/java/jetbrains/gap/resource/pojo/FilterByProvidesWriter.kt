/*
 * Writes a Jackson property of an Entity bean only when the entity provides it. When the
 * property's delegate is a ValueFilter, values failing readAccessible are dropped; for an
 * iterable, each element is checked. POJO entities skip that check. Otherwise it follows the usual
 * BeanPropertyWriter steps: null handling, dynamic serializer lookup, suppression and
 * self-reference checks, then doWrite.
 */
package jetbrains.gap.resource.pojo

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.SerializerProvider
import com.fasterxml.jackson.databind.ser.BeanPropertyWriter
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.impl.DelegateBasedSubResourceGetter
import jetbrains.gap.resource.metadata.ValueFilter

class FilterByProvidesWriter(w: BeanPropertyWriter) : BeanPropertyWriter(w) {

    override fun serializeAsField(bean: Any, gen: JsonGenerator, prov: SerializerProvider) {
        val entity = bean as Entity
        val propertyName = name
        // If the entity does not provide the property, nothing is written, not even the field
        // name.
        if (entity.provides(propertyName)) {
            val delegate = DelegateBasedSubResourceGetter.getDelegate(entity, propertyName)
            // Any delegate that is not a ValueFilter leaves filter null, so the value is written
            // unfiltered.
            val filter = if (delegate != null && delegate is ValueFilter<*>) delegate as ValueFilter<Entity> else null

            // Reads the value through the getter Jackson found, or through the field if there is
            // none.
            val value: Any? = if (_accessorMethod == null) _field!![bean] else _accessorMethod.invoke(bean)
            if (value == null) {
                // A null gets its field name only when a null serializer exists and the filter (if
                // it applies) allows it; otherwise the property is omitted.
                if (_nullSerializer != null && (filter == null || entity is POJO || filter.readAccessible(entity, value))) {
                    gen.writeFieldName(_name)
                    _nullSerializer!!.serialize(null, gen, prov)
                }
                return
            }
            var ser: JsonSerializer<Any>? = _serializer
            if (ser == null) {
                var cls: Class<*> = value.javaClass
                // non-collection iterables are serialized as plain Iterable
                if (Iterable::class.java.isAssignableFrom(cls) && !Collection::class.java.isAssignableFrom(cls)) {
                    cls = Iterable::class.java
                }
                val m = _dynamicSerializers
                ser = m.serializerFor(cls)
                if (ser == null) {
                    ser = _findAndAddDynamic(m, cls, prov)
                }
            }
            // With MARKER_FOR_EMPTY, a value its serializer calls empty is omitted; otherwise a
            // value equal to the suppressable value is omitted.
            if (_suppressableValue != null) {
                if (MARKER_FOR_EMPTY == _suppressableValue) {
                    if (ser!!.isEmpty(prov, value)) {
                        return
                    }
                } else if (_suppressableValue!!.equals(value)) {
                    return
                }
            }
            // For non-nulls: simple check for direct cycles
            if (value === bean) {
                if (_handleSelfReference(bean, gen, prov, ser)) {
                    return
                }
            }
            // For an iterable, the elements passing readAccessible are collected into a list and
            // written with the same serializer, so an all-rejected iterable still writes its
            // field. A rejected single value omits the field.
            if (filter != null && entity !is POJO) {
                if (value is Iterable<*>) {
                    val destination = value.filter { filter.readAccessible(bean, it) }
                    doWrite(gen, prov, ser, destination)
                } else {
                    if (filter.readAccessible(bean, value)) {
                        doWrite(gen, prov, ser, value)
                    }
                }
            } else {
                doWrite(gen, prov, ser, value)
            }
        }
    }

    /**
     * Writes the field name, then the value, with type information when a type serializer is set.
     */
    private fun doWrite(gen: JsonGenerator, prov: SerializerProvider, ser: JsonSerializer<Any>?, value: Any) {
        gen.writeFieldName(_name)
        if (_typeSerializer == null) {
            ser!!.serialize(value, gen, prov)
        } else {
            ser!!.serializeWithType(value, gen, prov, _typeSerializer)
        }
    }

}
