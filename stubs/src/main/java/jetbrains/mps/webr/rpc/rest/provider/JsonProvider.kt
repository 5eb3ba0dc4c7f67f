// Stand-in for the web runtime's REST JSON provider: the JAXB beans of the resources as JSON, read by their JAXB
// and Jackson annotations; null members are left out and unknown members of a request are ignored.
package jetbrains.mps.webr.rpc.rest.provider

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializationFeature
import com.fasterxml.jackson.jaxrs.json.JacksonJaxbJsonProvider
import javax.ws.rs.Consumes
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType

@Produces(MediaType.APPLICATION_JSON, "application/x-javascript")
@Consumes(MediaType.APPLICATION_JSON)
class JsonProvider : JacksonJaxbJsonProvider() {
    init {
        setMapper(ObjectMapper()
                .setSerializationInclusion(JsonInclude.Include.NON_NULL)
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false))
    }
}
