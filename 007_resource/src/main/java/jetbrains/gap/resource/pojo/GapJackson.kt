package jetbrains.gap.resource.pojo

import com.fasterxml.jackson.core.JsonFactory
import com.fasterxml.jackson.core.ObjectCodec
import com.fasterxml.jackson.databind.BeanDescription
import com.fasterxml.jackson.databind.BeanProperty
import com.fasterxml.jackson.databind.DeserializationConfig
import com.fasterxml.jackson.databind.JavaType
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.deser.Deserializers
import com.fasterxml.jackson.databind.jsontype.TypeSerializer
import com.fasterxml.jackson.databind.module.SimpleModule
import com.fasterxml.jackson.databind.ser.std.AsArraySerializerBase
import com.fasterxml.jackson.databind.SerializerProvider
import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.ser.ContainerSerializer
import javax.inject.Singleton
import javax.ws.rs.core.Feature
import javax.ws.rs.core.FeatureContext
import javax.ws.rs.ext.MessageBodyReader
import javax.ws.rs.ext.MessageBodyWriter
import jetbrains.gap.resource.Entity
import org.glassfish.hk2.api.TypeLiteral
import org.glassfish.hk2.utilities.binding.AbstractBinder
import org.glassfish.jersey.message.filtering.spi.ObjectGraphTransformer
import org.glassfish.jersey.message.filtering.spi.ObjectProvider
import com.fasterxml.jackson.databind.ser.FilterProvider

/**
 * Reads every entity type from untyped JSON: objects become map-backed POJOs of the declared class.
 */
class GapModule : SimpleModule("gap") {
    override fun setupModule(context: SetupContext) {
        // super runs first so that the module's own registrations are kept before the entity
        // deserializers are added.
        super.setupModule(context)
        context.addDeserializers(object : Deserializers.Base() {
            // Only entity types get the untyped deserializer. Returning null leaves every other
            // type to Jackson's own deserializers.
            override fun findBeanDeserializer(type: JavaType, config: DeserializationConfig, beanDesc: BeanDescription): JsonDeserializer<*>? =
                    if (Entity.clazz.isAssignableFrom(type.rawClass)) GapUntypedEntityDeserializer(type.rawClass) else null
        })
    }
}

/**
 * The JSON of the gap resources: the filtering provider reads and writes it, and the fields= query
 * of a request is turned into the filters of its output.
 */
class GapJacksonFeature : Feature {
    override fun configure(context: FeatureContext): Boolean {
        context.register(object : AbstractBinder() {
            override fun configure() {
                // Both bindings are singletons, so one provider and one transformer serve every
                // request.
                bind(GapObjectProvider::class.java).to(object : TypeLiteral<ObjectProvider<FilterProvider>>() {}).`in`(Singleton::class.java)
                bind(GapFilteringObjectProvider::class.java).to(object : TypeLiteral<ObjectGraphTransformer<FilterProvider>>() {}).`in`(Singleton::class.java)
            }
        })
        // Registered only as reader and writer of message bodies.
        context.register(GapFilteringJsonProvider::class.java, MessageBodyReader::class.java, MessageBodyWriter::class.java)
        // true tells JAX-RS the feature is enabled.
        return true
    }
}

/**
 * A factory of generators that write with the given codec.
 */
class GapJsonFactory(codec: ObjectCodec) : JsonFactory(codec)

/**
 * Writes a list element by element, each element by the serializer of its own runtime class (an
 * entity list holds entities of several subtypes), and stays of this class when Jackson resolves it.
 */
class HackIndexedListSerializer : AsArraySerializerBase<List<*>> {
    constructor(elemType: JavaType?, staticTyping: Boolean, vts: TypeSerializer?, valueSerializer: JsonSerializer<Any>?)
            : super(List::class.java, elemType, staticTyping, vts, valueSerializer)

    private constructor(src: HackIndexedListSerializer, property: BeanProperty?, vts: TypeSerializer?, valueSerializer: JsonSerializer<*>?, unwrapSingle: Boolean?)
            : super(src, property, vts, valueSerializer, unwrapSingle)

    /**
     * Every copy Jackson makes stays of this class, so serializeContents is still the one used
     * after contextualization.
     */
    override fun _withValueTypeSerializer(vts: TypeSerializer?): ContainerSerializer<*> =
            HackIndexedListSerializer(this, _property, vts, _elementSerializer, _unwrapSingle)

    override fun withResolved(property: BeanProperty?, vts: TypeSerializer?, elementSerializer: JsonSerializer<*>?, unwrapSingle: Boolean?): AsArraySerializerBase<List<*>> =
            HackIndexedListSerializer(this, property, vts, elementSerializer, unwrapSingle)

    override fun isEmpty(prov: SerializerProvider?, value: List<*>) = value.isEmpty()

    override fun hasSingleElement(value: List<*>) = value.size == 1

    override fun serializeContents(value: List<*>, g: JsonGenerator, provider: SerializerProvider) {
        for (element in value) {
            // A null element is written as JSON null and does not look up a serializer.
            if (element == null) {
                provider.defaultSerializeNull(g)
                continue
            }
            // A fixed element serializer wins. Otherwise the serializer is found by the element's
            // runtime class and cached in the dynamic map. For a list of A, B, A, the serializer
            // for A is looked up once.
            val serializer = _elementSerializer ?: _dynamicSerializers.serializerFor(element.javaClass)
                    ?: _findAndAddDynamic(_dynamicSerializers, element.javaClass, provider)
            // Only when a type serializer is set is type information written with each element.
            if (_valueTypeSerializer == null) {
                serializer.serialize(element, g, provider)
            } else {
                serializer.serializeWithType(element, g, provider, _valueTypeSerializer)
            }
        }
    }
}

/**
 * Enum constants by name for a class known only at run time.
 */
object UncheckedEnum {
    /**
     * The name must match exactly, case included. An unknown name throws IllegalArgumentException.
     */
    fun valueOf(clazz: Class<*>, name: String): Any =
            clazz.enumConstants.firstOrNull { (it as Enum<*>).name == name } ?: throw IllegalArgumentException("No enum constant ${clazz.name}.$name")
}

/**
 * Holds the field that stands for "no delegate field" in the delegate cache.
 */
class Fake private constructor() {
    /**
     * JvmField makes nothing a real field rather than a property with accessors, so it can stand
     * as a field.
     */
    @JvmField
    var nothing: Any? = null

    companion object {
        /**
         * The one shared instance; the constructor is private.
         */
        @JvmField
        val INSTANCE = Fake()
    }
}
