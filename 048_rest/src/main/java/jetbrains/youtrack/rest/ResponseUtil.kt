/*
 * Top-level helpers that turn REST outcomes into JAX-RS responses and turn failed request checks
 * into exceptions. The created, updated and deleted functions build the success response for each
 * kind of change. assertExist and ensure throw instead of returning, so a failed check ends the
 * request. The isRequired extensions use the receiver string as the field name in the error
 * message.
 */
package jetbrains.youtrack.rest

import javax.ws.rs.WebApplicationException
import javax.ws.rs.core.MediaType.TEXT_PLAIN_TYPE
import javax.ws.rs.core.Response
import javax.ws.rs.core.Response.Status.BAD_REQUEST
import javax.ws.rs.core.Response.Status.MOVED_PERMANENTLY
import jetbrains.charisma.rest.RestUtil
import jetbrains.mps.webr.rpc.rest.provider.exception.RESTAlreadyExistsException
import jetbrains.mps.webr.rpc.rest.provider.exception.RESTNotFoundException
import kotlinx.dnq.XdEntity
import webr.framework.url.UrlUtil.Url

fun created(url: Url): Response {
    return Response.created(url.toURI()).build()
}

fun updated(url: Url, oldName: String, newName: String?): Response {
    // Example: oldName "a" and newName "b" gives 301; a newName of null, "" or "a" gives 204.
    return if (newName?.isNotEmpty() == true && newName != oldName) {
        // the entity was renamed, so point the client to its new location
        Response.status(MOVED_PERMANENTLY).location(url.toURI()).build()
    } else {
        Response.noContent().build()
    }
}

/**
 * A null entity gives 204 and deletes nothing; otherwise the entity is deleted and the response is
 * 200 with a plain-text UTF-8 type and no body.
 */
fun deleted(entity: XdEntity?, blocked: Boolean = false): Response {
    if (entity == null)
        return Response.noContent().build()
    entity.delete()
    if (blocked) {
        // Returns only after the permission cache has been recalculated, so the next request sees
        // the changed permissions.
        RestUtil.waitForPermissionCacheRecalculation()
    }
    return Response.ok().type("$TEXT_PLAIN_TYPE;charset=UTF-8").build()
}

fun assertExist(entityType: String, entity: Any?, name: String, shouldExist: Boolean) {
    val exists = entity != null
    if (shouldExist && !exists) {
        throw RESTNotFoundException(entityType, name)
    }
    if (!shouldExist && exists) {
        throw RESTAlreadyExistsException(entityType, name)
    }
}

fun ensure(condition: Boolean, message: String) {
    if (!condition) {
        // The message is sent as the entity tag of the 400 response, not as its body.
        throw WebApplicationException(Response.status(BAD_REQUEST).tag(message).build())
    }
}

fun String.isRequired(value: Any?) {
    ensure(value != null, "$this is required")
}

/**
 * Unlike the Any? overload, this one also rejects empty strings, and it is the one chosen for
 * String? arguments.
 */
fun String.isRequired(value: String?) {
    ensure(!value.isNullOrEmpty(), "$this is required")
}
