// Stand-in for the web runtime's template request processor: each request of a browser window in one entity store
// session, in the locale the browser asks for. GET /<template> answers the markup of the window's component of
// that template; POST /event?event=<path> runs the handler of a component's event; /action/<name> runs an action
// of the application's pages. The scripts (command responses) the components collected are the answer of the
// latter two.
package jetbrains.mps.webr.runtime.servlet

import javax.servlet.http.HttpServlet
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse
import javax.ws.rs.WebApplicationException
import jetbrains.exodus.database.TransientEntityStore
import jetbrains.mps.webr.rpc.rest.provider.exception.RestExceptionMapper
import jetbrains.mps.webr.rpc.rest.runtime.RestRequests
import jetbrains.mps.webr.rpc.rest.servlet.RestServlet
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController
import org.springframework.context.i18n.LocaleContextHolder

class TemplateServlet(
        private val store: () -> TransientEntityStore,
        private val hook: RestServlet.RequestHook?,
        /** The pages' actions by name; an action answers its markup, or null to answer the command responses. */
        private val actions: Map<String, () -> String?>
) : HttpServlet() {

    override fun service(request: HttpServletRequest, response: HttpServletResponse) {
        RestRequests.set(request)
        LocaleContextHolder.setLocale(request.locale)
        try {
            val (type, body) = store().transactional { answer(request) }
            response.contentType = "$type;charset=UTF-8"
            response.writer.write(body)
        } catch (e: NoSuchElementException) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, e.message)
        } catch (e: RuntimeException) {
            val status = if (e is WebApplicationException) e.response.status else RestExceptionMapper.statusOf(e).statusCode
            response.sendError(status, e.message)
        } finally {
            LocaleContextHolder.resetLocaleContext()
            RestRequests.set(null)
        }
    }

    private fun answer(request: HttpServletRequest): Pair<String, String> {
        hook?.before(request)
        try {
            val path = request.pathInfo?.trim('/') ?: ""
            val controller = TemplateActionController.getController()
            if (path == "event" && request.method == "POST") {
                if (!controller.handleEvent(request.getParameter("event"))) throw NoSuchElementException("No handler of the event")
            } else if (path.startsWith("action/")) {
                val action = actions[path.removePrefix("action/")] ?: throw NoSuchElementException("No action $path")
                action()?.let { return "text/html" to it }
            } else if (request.method == "GET" && path.isNotEmpty()) {
                return "text/html" to controller.getComponent(path).render()
            } else {
                throw NoSuchElementException("Nothing at $path")
            }
            return "text/javascript" to controller.takeCommandResponses().joinToString("\n")
        } finally {
            hook?.after()
        }
    }
}
