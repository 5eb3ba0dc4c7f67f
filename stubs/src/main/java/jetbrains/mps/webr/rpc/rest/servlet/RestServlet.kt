// Stand-in for the web runtime's REST servlet: serves the Resource beans of a Spring context with JAX-RS, each
// request in one entity store session (see TransactionalFilter), with the context's parameter transformers,
// JAXB/JSON providers and exception mappers.
package jetbrains.mps.webr.rpc.rest.servlet

import javax.servlet.ServletRequest
import javax.servlet.ServletResponse
import javax.servlet.http.HttpServletRequest
import jetbrains.exodus.database.TransientEntityStore
import jetbrains.mps.webr.rpc.rest.filter.runtime.TransactionalFilter
import jetbrains.mps.webr.rpc.rest.provider.JsonProvider
import jetbrains.mps.webr.rpc.rest.provider.TransformerParamConverterProvider
import jetbrains.mps.webr.rpc.rest.provider.exception.RestExceptionMapper
import jetbrains.mps.webr.rpc.rest.runtime.Resource
import jetbrains.mps.webr.rpc.rest.runtime.RestRequests
import jetbrains.mps.webr.rpc.rest.runtime.TransformerStringReader
import org.glassfish.jersey.server.ResourceConfig
import org.glassfish.jersey.servlet.ServletContainer
import org.springframework.context.ApplicationContext

class RestServlet private constructor(
        config: ResourceConfig,
        private val transactional: TransactionalFilter,
        private val hook: RequestHook?
) : ServletContainer(config) {

    /** What the application does around each request, inside its session: e.g. finds who sends it. */
    interface RequestHook {
        fun before(request: HttpServletRequest)
        fun after()
    }

    constructor(context: ApplicationContext, store: () -> TransientEntityStore, hook: RequestHook?) :
            this(context, TransactionalFilter(store), hook)

    private constructor(context: ApplicationContext, transactional: TransactionalFilter, hook: RequestHook?) :
            this(ResourceConfig().apply {
                registerInstances(*context.getBeansOfType(Resource::class.java).values.toTypedArray())
                @Suppress("UNCHECKED_CAST")
                register(TransformerParamConverterProvider(context.getBeansOfType(TransformerStringReader::class.java).values as Collection<TransformerStringReader<*>>))
                register(JsonProvider::class.java)
                register(RestExceptionMapper::class.java)
                register(transactional)
            }, transactional, hook)

    override fun service(request: ServletRequest, response: ServletResponse) {
        RestRequests.set(request as HttpServletRequest)
        try {
            transactional.begin()
            try {
                hook?.before(request)
                super.service(request, response)
            } finally {
                try {
                    hook?.after()
                } finally {
                    transactional.finish()
                }
            }
        } finally {
            RestRequests.set(null)
        }
    }
}
