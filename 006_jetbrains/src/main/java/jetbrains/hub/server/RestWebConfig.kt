/*
 * Answers Jersey's configuration questions from the servlet context current on the Jetty thread,
 * whether a request is being served or the application is being set up. It always presents itself
 * as a servlet configuration named after the hub's REST servlet, never as a filter one.
 */
package jetbrains.hub.server

import java.util.Enumeration
import javax.servlet.FilterConfig
import javax.servlet.ServletConfig
import javax.servlet.ServletContext
import org.eclipse.jetty.server.handler.ContextHandler
import org.glassfish.jersey.servlet.WebConfig

/** The web configuration of the hub's REST component: that of the web application being served or set up. */
object RestWebConfig : WebConfig {
    override fun getConfigType() = WebConfig.ConfigType.ServletConfig

    /**
     * A new view is built on each call, and its name and parameters are read through the outer
     * object, so they follow whichever context is current at the moment they are asked.
     */
    override fun getServletConfig(): ServletConfig = object : ServletConfig {
        override fun getServletName() = name
        override fun getServletContext() = this@RestWebConfig.servletContext
        override fun getInitParameter(name: String): String? = this@RestWebConfig.getInitParameter(name)
        override fun getInitParameterNames(): Enumeration<String> = servletContext.initParameterNames
    }

    override fun getFilterConfig(): FilterConfig? = null

    override fun getName() = HubRestServlet::class.java.simpleName

    override fun getInitParameter(name: String): String? = servletContext.getInitParameter(name)

    override fun getInitParameterNames(): Enumeration<*> = servletContext.initParameterNames

    override fun getServletContext(): ServletContext = ContextHandler.getCurrentContext()
}
