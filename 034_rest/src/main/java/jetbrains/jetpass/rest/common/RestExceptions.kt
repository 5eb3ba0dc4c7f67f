package jetbrains.jetpass.rest.common

import javax.ws.rs.NotFoundException
import javax.ws.rs.WebApplicationException
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response

import jetbrains.jetpass.dao.api.DataAccessException
import jetbrains.jetpass.dao.api.FieldException
import jetbrains.jetpass.dao.api.ItemNotFoundException
import jetbrains.jetpass.dao.api.LicenseViolationException
import jetbrains.jetpass.dao.api.SecurityViolationException

/**
 * The value itself; a null value answers the request with 404.
 */
fun <T> T?.checkExists(): T = this ?: throw NotFoundException()

/**
 * The REST answer of a failed data access: its status tells the kind of failure, its JSON body the
 * exception's code and message.
 */
fun wrapWithRestException(e: DataAccessException): WebApplicationException {
    // Not found answers 404. Security and license violations answer 403. Field errors and every
    // other failure answer 400.
    val status = when (e) {
        is ItemNotFoundException -> Response.Status.NOT_FOUND
        is SecurityViolationException, is LicenseViolationException -> Response.Status.FORBIDDEN
        is FieldException -> Response.Status.BAD_REQUEST
        else -> Response.Status.BAD_REQUEST
    }
    // The keys are the error names of OAuth 2.0 error responses.
    val body = mapOf("error" to e.code, "error_description" to e.message)
    // The data exception stays the cause.
    return WebApplicationException(e, Response.status(status).entity(body).type(MediaType.APPLICATION_JSON_TYPE).build())
}
