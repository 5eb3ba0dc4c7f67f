package jetbrains.jetpass.rest.api

import javax.servlet.http.HttpServletRequest
import javax.ws.rs.Path
import javax.ws.rs.WebApplicationException
import javax.ws.rs.core.Response
import javax.ws.rs.core.UriInfo

import jetbrains.jetpass.api.Service
import jetbrains.jetpass.dao.api.NotUniqueFieldException
import jetbrains.jetpass.dao.dnq.api.JetPassServiceDAO
import jetbrains.jetpass.oauth2.rest.security.OAuth
import jetbrains.jetpass.rest.api.resource.MutableDAOResource
import jetbrains.jetpass.rest.dto.ServiceJSON

/** The services that use the hub: made with the id and secret they sign in with, read by id or key, changed, deleted. */
@OAuth
@Path("/services")
class ServiceDAOResource : MutableDAOResource<Service, ServiceJSON, JetPassServiceDAO>() {
    override val dao: JetPassServiceDAO
        get() = api.jetPassServiceDAO

    /** A service whose id is taken answers 409: its maker may use the one there is. */
    override fun create(request: HttpServletRequest, info: UriInfo, body: ServiceJSON): Response = try {
        super.create(request, info, body)
    } catch (e: WebApplicationException) {
        // Only a non-unique field failure becomes 409. Every other failure is rethrown unchanged.
        if (e.cause !is NotUniqueFieldException) throw e
        // The original answer's body and headers are kept, and only the status changes.
        throw WebApplicationException(e.cause, Response.fromResponse(e.response).status(Response.Status.CONFLICT).build())
    }
}
