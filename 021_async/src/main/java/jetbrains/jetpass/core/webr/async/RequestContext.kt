/*
 * Keeps details of the servlet request being served on the current thread, so code without access
 * to the request can still read them. setRequest copies them from an HttpServletRequest, and
 * withProperties overrides chosen ones around a block. Both rely on clearRequest, which fires the
 * one signal that every property is tied to.
 */
package jetbrains.jetpass.core.webr.async

import javax.servlet.http.HttpServletRequest
import jetbrains.jetpass.core.threading.Signal
import jetbrains.jetpass.core.threading.ThreadLocalProperty

object RequestContext {

    /**
     * Every property below is registered with this single signal, so one signal() call clears them
     * all together.
     */
    private val removeSubject = Signal()

    var contextPath: String by ThreadLocalProperty(RequestContext::class.java.simpleName, removeSubject, null)
    var requestURI: String by ThreadLocalProperty(RequestContext::class.java.simpleName, removeSubject, null)
    var isSecure: Boolean by ThreadLocalProperty(RequestContext::class.java.simpleName, removeSubject, null)
    var servletPath: String by ThreadLocalProperty(RequestContext::class.java.simpleName, removeSubject, null)
    var baseURL: String by ThreadLocalProperty(RequestContext::class.java.simpleName, removeSubject, null)
    var remoteAddr: String? by ThreadLocalProperty(RequestContext::class.java.simpleName, removeSubject, null)

    /**
     * Overwrites all six values for the current thread, with baseURL supplied by the caller; they
     * stay until clearRequest runs.
     */
    fun setRequest(request: HttpServletRequest, baseURL: String) {
        contextPath = request.contextPath
        requestURI = request.requestURI
        isSecure = request.isSecure
        servletPath = request.servletPath
        this.baseURL = baseURL
        remoteAddr = request.remoteAddr
    }

    fun <T> withProperties(
            contextPath: String? = null,
            requestURI: String? = null,
            isSecure: Boolean? = null,
            servletPath: String? = null,
            baseURL: String? = null,
            remoteAddr: String? = null,
            body: () -> T): T {
        // A null argument keeps the current value, so withProperties(isSecure = true) { ... }
        // changes only isSecure.
        if (contextPath != null) this.contextPath = contextPath
        if (requestURI != null) this.requestURI = requestURI
        if (isSecure != null) this.isSecure = isSecure
        if (servletPath != null) this.servletPath = servletPath
        if (baseURL != null) this.baseURL = baseURL
        if (remoteAddr != null) this.remoteAddr = remoteAddr

        try {
            return body()
        } finally {
            // Runs even if body throws, and clears every property, including values set before
            // this call, rather than restoring them.
            clearRequest()
        }
    }

    // Drops the current thread's values of all properties above.
    fun clearRequest() {
        removeSubject.signal()
    }
}
