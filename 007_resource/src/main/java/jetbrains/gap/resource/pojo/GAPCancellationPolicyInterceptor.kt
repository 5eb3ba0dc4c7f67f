/*
 * Clears the thread's cancellation policy once the response body is written, even if writing
 * throws, so later work on that thread gets the disabled policy.
 */
package jetbrains.gap.resource.pojo

import javax.ws.rs.ext.Provider
import javax.ws.rs.ext.WriterInterceptor
import javax.ws.rs.ext.WriterInterceptorContext

@Provider
open class GAPCancellationPolicyInterceptor : WriterInterceptor {
    override fun aroundWriteTo(context: WriterInterceptorContext) {
        try {
            context.proceed()
        } finally {
            policy.remove()
        }
    }
}
