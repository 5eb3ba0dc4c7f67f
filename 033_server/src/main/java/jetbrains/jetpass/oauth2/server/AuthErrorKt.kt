/*
 * Turns authentication failures into error data and redirects. A DataAccessException maps to an
 * AuthError, and only aggregate exceptions keep their error list token. redirectToUri then copies
 * the auth parameters and the error's fields into query parameters of a See Other redirect.
 */
@file:JvmName("AuthErrorKt")

package jetbrains.jetpass.oauth2.server

import java.net.URI

import javax.ws.rs.core.Response
import javax.ws.rs.core.Response.ResponseBuilder
import javax.ws.rs.core.UriBuilder

import jetbrains.jetpass.dao.api.DataAccessException
import jetbrains.jetpass.dao.dnq.api.authority.login.AggregateAuthenticationException

fun AuthError.redirectToUri(
    uri: URI, authParameters: Map<String, String>, init: ((ResponseBuilder) -> ResponseBuilder)? = null
): Response {
    val builder = copyParams(UriBuilder.fromUri(uri), authParameters)
    params?.let {
        // Error parameters get a prefix so they stay apart from auth parameters, e.g. key "login"
        // becomes "msg_login".
        copyParams(builder, it.map { "msg_${it.key}" to it.value }.toMap())
    }
    messagesToken?.let { builder.q("messages_token", it) }
    val failURI = builder
        .q("message", code)
        .q("developer_message", developerMessage)
        .build()
    val response = Response.seeOther(failURI)
    // The optional init hook may adjust the builder before it is built; without it the plain
    // redirect is built.
    return init?.invoke(response)?.build() ?: response.build()
}

fun DataAccessException.toAuthError(): AuthError {
    return if (this is AggregateAuthenticationException) {
        AuthError(code, message, errorListToken, parameters)
    } else {
        AuthError(code, message, params = parameters)
    }
}
