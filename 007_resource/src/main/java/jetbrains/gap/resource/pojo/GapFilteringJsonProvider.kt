/*
 * Makes Jackson's JAX-RS JSON provider write each response through per-request property filters.
 * Before writing, writeTo asks the injected ObjectProvider for a FilterProvider that matches the
 * entity type and its annotations. It installs a chain of ObjectWriterModifier instances in the
 * thread-bound ObjectWriterInjector, which the base class applies while serializing. Afterwards it
 * restores the previous modifier. _configForWriting makes the mapper consult
 * GapNopAnnotationIntrospector, so getters, fields and classes carry the filter ids that those
 * FilterProviders resolve.
 */
package jetbrains.gap.resource.pojo

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.AnnotationIntrospector
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.ObjectWriter
import com.fasterxml.jackson.databind.introspect.AnnotationIntrospectorPair
import com.fasterxml.jackson.databind.ser.BeanPropertyFilter
import com.fasterxml.jackson.databind.ser.FilterProvider
import com.fasterxml.jackson.databind.ser.PropertyFilter
import com.fasterxml.jackson.databind.ser.impl.SimpleBeanPropertyFilter
import com.fasterxml.jackson.jaxrs.cfg.EndpointConfigBase
import com.fasterxml.jackson.jaxrs.cfg.ObjectWriterInjector
import com.fasterxml.jackson.jaxrs.cfg.ObjectWriterModifier
import com.fasterxml.jackson.jaxrs.json.JacksonJaxbJsonProvider
import com.fasterxml.jackson.jaxrs.json.JsonEndpointConfig

import java.io.IOException
import java.io.OutputStream
import java.lang.reflect.Type

import javax.inject.Inject
import javax.inject.Provider
import javax.inject.Singleton
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.MultivaluedMap

import org.glassfish.jersey.message.filtering.spi.ObjectProvider

@Singleton
class GapFilteringJsonProvider: JacksonJaxbJsonProvider() {
  /**
   * Puts GapNopAnnotationIntrospector behind the mapper's current introspector as the secondary of
   * a pair, so its filter ids apply only where the current introspector returns none.
   */
  override fun _configForWriting(mapper: ObjectMapper, annotations: Array<out Annotation>, defaultView: Class<*>?): JsonEndpointConfig {
    val serializationConfig = mapper.serializationConfig
    val customIntrospector = serializationConfig.annotationIntrospector
    // setAnnotationIntrospector changes the mapper itself, so on later calls the pair is found
    // here and reused rather than being nested inside another pair each time.
    val pair: GapAnnotationIntrospectorPair = if (customIntrospector is GapAnnotationIntrospectorPair) {
      customIntrospector
    } else {
      GapAnnotationIntrospectorPair(customIntrospector, GapNopAnnotationIntrospector)
    }
    val filteringMapper = mapper.setAnnotationIntrospector(pair)

    return super._configForWriting(filteringMapper, annotations, defaultView) as JsonEndpointConfig
  }

  /**
   * This must be injected before writeTo runs, because the !! there throws otherwise.
   */
  @Inject
  private var provider: Provider<ObjectProvider<FilterProvider>>? = null

  @Throws(IOException::class)
  override fun writeTo(value: Any,
                       type: Class<*>,
                       genericType: Type,
                       annotations: Array<Annotation>,
                       mediaType: MediaType,
                       httpHeaders: MultivaluedMap<String, Any>,
                       entityStream: OutputStream) {
    val objectProvider = provider!!.get()
    // The modifiers must be installed before super.writeTo, since the base class reads
    // ObjectWriterInjector while it serializes.
    val old = filterProvider(annotations, objectProvider, type)
    try {
      super.writeTo(value, type, genericType, annotations, mediaType, httpHeaders, entityStream)
    } finally {
      // Clears the installed chain even when writing fails, then puts back the earlier modifier,
      // so one response's filters do not carry over to the next write on this thread.
      ObjectWriterInjector.getAndClear()
      if (old != null) {
        ObjectWriterInjector.set(old)
      }
    }
  }

  /**
   * Returns the previously installed modifier. For java.util.List types the chain is Filtering →
   * Mapping → old, so an ArrayList entity with no prior modifier ends as Filtering(result,
   * Mapping(null)). Other types get Filtering(result, old).
   */
  private fun filterProvider(annotations: Array<Annotation>, objectProvider: ObjectProvider<FilterProvider>, type: Type): ObjectWriterModifier? {
    val old = ObjectWriterInjector.getAndClear()
    val overriden: ObjectWriterModifier? =
        if (type is Class<*> && MutableList::class.java.isAssignableFrom(type)) {
          // The set below replaces this one, so this modifier runs only as the original wrapped
          // there.
          MappingObjectWriterModifier(old, annotations, objectProvider).apply { ObjectWriterInjector.set(this) }
        } else {
          old
        }
    val result = objectProvider.getFilteringObject(type, true, *annotations)
    // When there is no filtering object for the type, doNothingFilterProvider keeps only the
    // EXPLICIT_PROPS properties.
    if (result == null) {
      ObjectWriterInjector.set(FilteringObjectWriterModifier(doNothingFilterProvider, overriden))
    } else {
      ObjectWriterInjector.set(FilteringObjectWriterModifier(result, overriden))
    }
    return old
  }

  private class MappingObjectWriterModifier(private val original: ObjectWriterModifier?,
                                            private val annotations: Array<Annotation>,
                                            private val objectProvider: ObjectProvider<FilterProvider>) : ObjectWriterModifier() {
    @Throws(IOException::class)
    override fun modify(endpoint: EndpointConfigBase<*>, responseHeaders: MultivaluedMap<String, Any>, valueToWrite: Any, w: ObjectWriter, g: JsonGenerator): ObjectWriter {
      val writer = if (original == null) w else original.modify(endpoint, responseHeaders, valueToWrite, w, g)

      return writer.with(RootFilterProvider(annotations, objectProvider))
    }
  }

  private class FilteringObjectWriterModifier(private val filterProvider: FilterProvider,
                                              private val original: ObjectWriterModifier?) : ObjectWriterModifier() {

    @Throws(IOException::class)
    public override fun modify(endpoint: EndpointConfigBase<*>, responseHeaders: MultivaluedMap<String, Any>, valueToWrite: Any, w: ObjectWriter, g: JsonGenerator): ObjectWriter {
      val writer = if (original == null) w else original.modify(endpoint, responseHeaders, valueToWrite, w, g)

      val config = writer.config
      val customFilterProvider = config.filterProvider

      // In the List case MappingObjectWriterModifier has already set a RootFilterProvider, so this
      // branch combines that provider with this one in a PublicMorozovProvider.
      return if (customFilterProvider == null) {
        writer.with(filterProvider)
      } else {
        writer.with(PublicMorozovProvider(customFilterProvider, filterProvider) as FilterProvider)
      }
    }
  }

  /**
   * The separate subtype lets _configForWriting recognize a pair it created itself.
   */
  private class GapAnnotationIntrospectorPair(a1: AnnotationIntrospector, a2: AnnotationIntrospector) : AnnotationIntrospectorPair(a1, a2)

  companion object {

    val IMPLICIT_TYPE_INFO = "jetbrains.gap.serialization.implicitTypeInfo"

    /**
     * Boolean.getBoolean is true only when the system property equals "true", ignoring case, and
     * then $type is left out of EXPLICIT_PROPS.
     */
    val IMPLICIT_TYPE_ENABLED = java.lang.Boolean.getBoolean(IMPLICIT_TYPE_INFO)
    private val EXPLICIT_PROPS = if (IMPLICIT_TYPE_ENABLED) arrayOf("id") else arrayOf("id", "\$type")
  var doNothingFilterProvider: FilterProvider = object : FilterProvider() {
    override fun findFilter(filterId: Any): BeanPropertyFilter = SimpleBeanPropertyFilter.filterOutAllExcept(*EXPLICIT_PROPS)
    override fun findPropertyFilter(filterId: Any, valueToFilter: Any?): PropertyFilter = SimpleBeanPropertyFilter.filterOutAllExcept(*EXPLICIT_PROPS)
  }
  /**
   * serializeAllExcept() with no names keeps every property.
   */
  var serializeAllFilterProvider: FilterProvider = object : FilterProvider() {
    override fun findFilter(filterId: Any): BeanPropertyFilter = SimpleBeanPropertyFilter.serializeAllExcept()
    override fun findPropertyFilter(filterId: Any, valueToFilter: Any?): PropertyFilter = SimpleBeanPropertyFilter.serializeAllExcept()
  }
  }

}
