// Stand-in for the web runtime's REST exception mappers: failed constraints answer 400 with their messages, a
// request the resource cannot take answers 400, anything else 500, each with a plain-text message.
package jetbrains.mps.webr.rpc.rest.provider.exception

import javax.ws.rs.WebApplicationException
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response
import javax.ws.rs.ext.ExceptionMapper
import jetbrains.exodus.database.exceptions.ConstraintsValidationException
import jetbrains.exodus.database.exceptions.DataIntegrityViolationException
import mu.KLogging

class RestExceptionMapper : ExceptionMapper<Throwable> {
    override fun toResponse(exception: Throwable): Response {
        if (exception is WebApplicationException) return exception.response
        val status = statusOf(exception)
        if (status == Response.Status.INTERNAL_SERVER_ERROR) logger.error(exception) { "The request failed" }
        return Response.status(status).entity(exception.message ?: exception.javaClass.simpleName).type(MediaType.TEXT_PLAIN_TYPE).build()
    }

    companion object : KLogging() {
        fun statusOf(exception: Throwable): Response.Status = when (exception) {
            is ConstraintsValidationException, is DataIntegrityViolationException, is IllegalArgumentException -> Response.Status.BAD_REQUEST
            is NoSuchElementException -> Response.Status.NOT_FOUND
            else -> exception.cause?.let { statusOf(it) } ?: Response.Status.INTERNAL_SERVER_ERROR
        }
    }
}
