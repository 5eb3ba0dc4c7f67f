// Stand-in for the web runtime's REST ForbiddenException: answers FORBIDDEN with a plain-text message.
package jetbrains.mps.webr.rpc.rest.provider.exception

import javax.ws.rs.WebApplicationException
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response

class ForbiddenException(message: String) : WebApplicationException(message,
        Response.status(Response.Status.FORBIDDEN).entity(message).type(MediaType.TEXT_PLAIN_TYPE).build())
