package jetbrains.gap.resource.pojo

import javax.annotation.Priority
import javax.ws.rs.ext.Provider
import javax.ws.rs.ext.WriterInterceptor
import javax.ws.rs.ext.WriterInterceptorContext

@Provider
@Priority(Int.MIN_VALUE)
class CustomTypeResolverHeaderWriterInterceptor : WriterInterceptor {
    override fun aroundWriteTo(context: WriterInterceptorContext) {
        try {
            context.proceed()
        } finally {
            // Cleared only after the body is written, so the flag stays visible during serialization;
            // removal also runs if proceed() throws.
            customNameHeaderProvidedHolder.remove()
        }
    }
}
