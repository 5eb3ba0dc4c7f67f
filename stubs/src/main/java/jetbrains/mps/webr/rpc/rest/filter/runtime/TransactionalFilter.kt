// Stand-in for the web runtime's REST transaction filter: each request runs in one session of the entity store,
// opened before the resource reads its parameters and committed once the resource answered with success (before
// the answer is written); a failed answer, or a commit refused by the store's constraints, aborts it.
package jetbrains.mps.webr.rpc.rest.filter.runtime

import javax.ws.rs.container.ContainerRequestContext
import javax.ws.rs.container.ContainerResponseContext
import javax.ws.rs.container.ContainerResponseFilter
import javax.ws.rs.core.MediaType
import jetbrains.exodus.database.TransientEntityStore
import jetbrains.mps.webr.rpc.rest.provider.exception.RestExceptionMapper

class TransactionalFilter(private val store: () -> TransientEntityStore) : ContainerResponseFilter {
    /** Opens the request's session; the caller closes it with [finish]. */
    fun begin() {
        val s = store()
        if (s.threadSession == null) s.beginSession()
    }

    /** Aborts the session when it is still open (the request failed before it answered). */
    fun finish() {
        store().threadSession?.let { if (it.isOpened) it.abort() }
    }

    override fun filter(request: ContainerRequestContext, response: ContainerResponseContext) {
        val session = store().threadSession ?: return
        if (!session.isOpened) return
        if (response.status >= 400) {
            session.abort()
            return
        }
        try {
            session.commit()
        } catch (e: RuntimeException) {
            if (session.isOpened) session.abort()
            response.status = RestExceptionMapper.statusOf(e).statusCode
            response.setEntity(e.message ?: e.javaClass.simpleName, emptyArray(), MediaType.TEXT_PLAIN_TYPE)
        }
    }
}
