// Stand-in for the web runtime's REST RESTAlreadyExistsException: answers CONFLICT with a plain-text message.
package jetbrains.mps.webr.rpc.rest.provider.exception

import javax.ws.rs.WebApplicationException
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response

class RESTAlreadyExistsException(message: String) : WebApplicationException(message,
        Response.status(Response.Status.CONFLICT).entity(message).type(MediaType.TEXT_PLAIN_TYPE).build()) {
    /** "<entityType> [<name>] already exists." */
    constructor(entityType: String, name: String) : this("$entityType [$name] already exists.")
}
