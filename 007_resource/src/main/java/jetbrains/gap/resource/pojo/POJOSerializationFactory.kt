/*
 * Customizes Jackson bean serialization so that subclasses of Entity get wrapped property writers
 * and a GapBeanSerializer, while other beans keep the standard BeanSerializer. Jackson calls
 * processViews while assembling a builder's property list, then calls build on the builder made by
 * constructBeanSerializerBuilder. The writers wrapped in processViews are therefore the ones build
 * places into the serializer. Indexed lists are routed to HackIndexedListSerializer instead of the
 * default.
 */
package jetbrains.gap.resource.pojo

import com.fasterxml.jackson.databind.BeanDescription
import com.fasterxml.jackson.databind.JavaType
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.SerializationConfig
import com.fasterxml.jackson.databind.cfg.SerializerFactoryConfig
import com.fasterxml.jackson.databind.jsontype.TypeSerializer
import com.fasterxml.jackson.databind.ser.BeanPropertyWriter
import com.fasterxml.jackson.databind.ser.BeanSerializer
import com.fasterxml.jackson.databind.ser.BeanSerializerBuilder
import com.fasterxml.jackson.databind.ser.BeanSerializerFactory
import com.fasterxml.jackson.databind.ser.ContainerSerializer
import com.fasterxml.jackson.databind.ser.SerializerFactory

import jetbrains.gap.resource.Entity

internal class POJOSerializationFactory(config: SerializerFactoryConfig?) : BeanSerializerFactory(config) {

    /**
     * Shared empty array given to serializers of beans that have no properties; nothing in this
     * class writes to it, so one instance serves every such bean.
     */
    private val NO_PROPERTIES = arrayOf<BeanPropertyWriter>()

    /**
     * Jackson creates a new factory when its config changes; returning this subclass keeps the
     * custom behaviour after reconfiguration.
     */
    override fun withConfig(config: SerializerFactoryConfig?): SerializerFactory {
        return POJOSerializationFactory(config)
    }

    override fun processViews(config: SerializationConfig, builder: BeanSerializerBuilder) {
        // Runs before the default view processing, so the view-selected properties are built from
        // the filtering writers and filtering applies under a view too.
        if (Entity.clazz.isAssignableFrom(builder.getBeanDescription().getBeanClass())) {
            // Each original writer is wrapped one-for-one and in the same order, so a bean with
            // three properties still ends up with three writers.
            val originalWriters = builder.getProperties()

            val writers = ArrayList<BeanPropertyWriter>()

            originalWriters.forEach { writers.add(FilterByProvidesWriter(it)) }

            builder.setProperties(writers)
        }

        super.processViews(config, builder)
    }

    override fun constructBeanSerializerBuilder(beanDesc: BeanDescription?): BeanSerializerBuilder {
        return object : BeanSerializerBuilder(beanDesc) {
            override fun build(): JsonSerializer<*>? {
                var properties: Array<BeanPropertyWriter>
                // A null or empty property list with neither an any-getter nor an object id writer
                // leaves nothing to emit, so null is returned. An empty list with either of those
                // present uses NO_PROPERTIES instead.
                if (_properties == null || _properties.isEmpty()) {
                    if (_anyGetter == null && _objectIdWriter == null) {
                        return null
                    }
                    properties = NO_PROPERTIES
                } else {
                    properties = _properties.toTypedArray()
                }
                val type = _beanDesc.type
                // Uses the same Entity check as processViews, so the beans whose writers were
                // wrapped are exactly the ones given GapBeanSerializer.
                return if (Entity.clazz.isAssignableFrom(type.rawClass)) {
                    GapBeanSerializer(type,
                            this,
                            properties,
                            _filteredProperties
                    )
                } else {
                    BeanSerializer(_beanDesc.type,
                            this,
                            properties,
                            _filteredProperties
                    )
                }


            }
        }
    }

    override fun buildIndexedListSerializer(elemType: JavaType?,
                                            staticTyping: Boolean,
                                            vts: TypeSerializer?,
                                            valueSerializer: JsonSerializer<Any>?): ContainerSerializer<*> {
        // Every indexed list, whatever its element type or static typing, is serialized by
        // HackIndexedListSerializer.
        return HackIndexedListSerializer(elemType, staticTyping, vts, valueSerializer)
    }
}
