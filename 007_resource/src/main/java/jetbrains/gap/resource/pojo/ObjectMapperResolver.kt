/*
 * Gives JAX-RS one shared ObjectMapper for every requested type. The init block configures it
 * once. Unknown JSON properties are ignored, self references don't fail serialization, and open
 * JSON content is not auto-closed. Serializers come from POJOSerializationFactory, annotations are
 * read through GapAnnotationIntrospector, and GapModule and Afterburner are registered.
 */
package jetbrains.gap.resource.pojo

import com.fasterxml.jackson.annotation.JsonAutoDetect
import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializationFeature
import com.fasterxml.jackson.module.afterburner.AfterburnerModule
import javax.ws.rs.ext.ContextResolver

class ObjectMapperResolver() : ContextResolver<ObjectMapper> {
    val mapper = ObjectMapper()

    override fun getContext(type: Class<*>?): ObjectMapper? {
        return mapper
    }

    /**
     * This block runs after mapper's initializer because it comes later in the class body.
     */
    init {
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
        mapper.disable(SerializationFeature.FAIL_ON_SELF_REFERENCES)
        mapper.disable(JsonGenerator.Feature.AUTO_CLOSE_JSON_CONTENT)
        mapper.setSerializerFactory(POJOSerializationFactory(null))
        mapper.setAnnotationIntrospector(GapAnnotationIntrospector.create())
        // Properties are found only through public getters and setters; fields and creators are
        // never auto-detected.
        mapper.visibilityChecker = mapper.serializationConfig
                .defaultVisibilityChecker
                .withFieldVisibility(JsonAutoDetect.Visibility.NONE)
                .withGetterVisibility(JsonAutoDetect.Visibility.PUBLIC_ONLY)
                .withSetterVisibility(JsonAutoDetect.Visibility.PUBLIC_ONLY)
                .withCreatorVisibility(JsonAutoDetect.Visibility.NONE)

        mapper.registerModule(GapModule())
        mapper.registerModule(AfterburnerModule())
    }
}
