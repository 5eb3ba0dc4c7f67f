package jetbrains.jetpass.rest.common

import javax.annotation.Priority
import javax.ws.rs.NameBinding
import javax.ws.rs.Priorities
import javax.ws.rs.container.ContainerRequestContext
import javax.ws.rs.container.ContainerRequestFilter
import javax.ws.rs.container.ContainerResponseContext
import javax.ws.rs.container.ContainerResponseFilter
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response
import javax.ws.rs.ext.Provider

import jetbrains.jetpass.dnq.SpringStoreContainer

/**
 * A resource or method so marked runs each request in one session of the hub's entity store.
 */
@NameBinding
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS, AnnotationTarget.FUNCTION)
annotation class Transactional

/**
 * Opens the session after the caller is known, and commits it once the resource answered with
 * success; a failed answer, or a commit the store's rules refuse (answered with 400), aborts it.
 */
@Provider
@Transactional
@Priority(Priorities.AUTHORIZATION + 100)
class TransactionalFilter : ContainerRequestFilter, ContainerResponseFilter {
    override fun filter(requestContext: ContainerRequestContext) {
        val store = SpringStoreContainer.store
        // A session already open on the thread is left alone. SESSION_OPENED marks that this
        // filter owns the one it opens.
        if (store.threadSession == null) {
            store.beginSession()
            requestContext.setProperty(SESSION_OPENED, true)
        }
    }

    override fun filter(requestContext: ContainerRequestContext, responseContext: ContainerResponseContext) {
        // Only the session this request's filter opened is committed or aborted here.
        if (requestContext.getProperty(SESSION_OPENED) != true) return
        val session = SpringStoreContainer.store.threadSession ?: return
        if (!session.isOpened) return
        // Any 4xx or 5xx answer aborts, so a failed request writes nothing.
        if (responseContext.status >= 400) {
            session.abort()
            return
        }
        try {
            session.commit()
        } catch (e: RuntimeException) {
            if (session.isOpened) session.abort()
            responseContext.status = Response.Status.BAD_REQUEST.statusCode
            responseContext.setEntity(e.message ?: e.javaClass.simpleName, emptyArray(), MediaType.TEXT_PLAIN_TYPE)
        }
    }

    companion object {
        /**
         * A request property key, so each request keeps its own mark.
         */
        private const val SESSION_OPENED = "jetbrains.jetpass.rest.common.Transactional.session"
    }
}
