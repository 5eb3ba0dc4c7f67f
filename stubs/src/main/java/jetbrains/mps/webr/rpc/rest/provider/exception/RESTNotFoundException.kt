// Stand-in for the web runtime's REST RESTNotFoundException: answers NOT FOUND with a plain-text message.
package jetbrains.mps.webr.rpc.rest.provider.exception

import javax.ws.rs.WebApplicationException
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response

class RESTNotFoundException(message: String) : WebApplicationException(message,
        Response.status(Response.Status.NOT_FOUND).entity(message).type(MediaType.TEXT_PLAIN_TYPE).build()) {
    /** "<entityType> [<name>] not found." */
    constructor(entityType: String, name: String) : this("$entityType [$name] not found.")
}
