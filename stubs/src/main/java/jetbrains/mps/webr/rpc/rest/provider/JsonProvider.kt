// Stand-in for the web runtime's REST JSON provider: the JAXB beans of the resources as JSON, read by their JAXB
// and Jackson annotations; null members are left out and unknown members of a request are ignored.
package jetbrains.mps.webr.rpc.rest.provider

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.PropertyName
import com.fasterxml.jackson.databind.SerializationFeature
import com.fasterxml.jackson.databind.introspect.Annotated
import com.fasterxml.jackson.databind.introspect.AnnotatedField
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector
import com.fasterxml.jackson.jaxrs.json.JacksonJaxbJsonProvider
import javax.ws.rs.Consumes
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlElement

@Produces(MediaType.APPLICATION_JSON, "application/x-javascript")
@Consumes(MediaType.APPLICATION_JSON)
class JsonProvider : JacksonJaxbJsonProvider() {
    init {
        setMapper(ObjectMapper()
                .setAnnotationIntrospector(XmlFieldsIntrospector())
                .setSerializationInclusion(JsonInclude.Include.NON_NULL)
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false))
    }
}

/** Jackson's annotations, and a field that a bean marks as an XML element or attribute is written even when it is private. */
private class XmlFieldsIntrospector : JacksonAnnotationIntrospector() {
    override fun findNameForSerialization(a: Annotated): PropertyName? = super.findNameForSerialization(a)
            ?: if (a is AnnotatedField && (a.hasAnnotation(XmlElement::class.java) || a.hasAnnotation(XmlAttribute::class.java))) PropertyName.USE_DEFAULT else null
}
