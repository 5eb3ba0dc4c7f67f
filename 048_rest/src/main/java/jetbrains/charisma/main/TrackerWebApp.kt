package jetbrains.charisma.main

import java.io.File
import java.util.Properties
import javax.servlet.http.HttpServlet
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse
import javax.ws.rs.Path
import jetbrains.charisma.persistent.authenticationManager
import jetbrains.charisma.authentication.LoginContext
import jetbrains.exodus.entitystore.PersistentEntityId
import jetbrains.mps.webr.rpc.rest.servlet.RestServlet
import jetbrains.mps.webr.runtime.converter.TypeConvertManager
import jetbrains.mps.webr.runtime.listeners.EventsMultiplexerProxy
import jetbrains.mps.webr.runtime.servlet.TemplateServlet
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.application.AppLifecycleListener
import jetbrains.youtrack.api.workflow.configuration.BeforeWorkflowListener
import jetbrains.youtrack.core.persistent.TrackerStore
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdIssueAttachment
import kotlinx.dnq.listener.XdEntityListener
import kotlinx.dnq.listener.addListener
import kotlinx.dnq.toXd
import org.eclipse.jetty.servlet.ServletContextHandler
import org.eclipse.jetty.servlet.ServletHolder
import org.eclipse.jetty.util.component.AbstractLifeCycle
import org.eclipse.jetty.util.component.LifeCycle
import org.springframework.context.annotation.AnnotationConfigApplicationContext
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.ClassPathBeanDefinitionScanner
import org.springframework.core.type.filter.AnnotationTypeFilter
import org.springframework.core.type.filter.AssignableTypeFilter
import jetbrains.mps.webr.rpc.rest.runtime.Resource
import org.springframework.context.annotation.Configuration
import java.util.Base64
import webr.framework.url.UrlUtil

/**
 * The tracker as the start hosts it: its entity store in the data folder's "tracker" folder, its Spring
 * beans, the old REST API under /rest, the files of attachments under /_persistent and the web templates
 * (the attach and image-tool dialogs) under /_template. Its users log in with the passwords of the hub's users.
 * The data folder and the base URL are those the before-start callback sets (database.location,
 * jetbrains.youtrack.baseUrl), when it has run.
 */
object TrackerWebApp {
    @Configuration
    open class TrackerBeans {
        @Bean(name = ["typeConvertManager"])
        open fun typeConvertManager() = TypeConvertManager()

        /** Adds and removes entity listeners on the tracker's store (e.g. the boards' listener of removed sprints). */
        @Bean
        open fun eventsMultiplexerProxy() = EventsMultiplexerProxy(TrackerStore.store)
    }

    @JvmStatic
    fun createContext(dataDirectory: File, settings: Properties): ServletContextHandler {
        // The store lives in a "tracker" folder under the database.location system property when
        // that is set, else under the given data directory.
        val store = TrackerModel.open(File(System.getProperty("database.location") ?: dataDirectory.path, "tracker"))
        // The base URL is read once, here, so a later change of the system property is not seen.
        UrlUtil.setBaseUrl(System.getProperty("jetbrains.youtrack.baseUrl"))
        val spring = AnnotationConfigApplicationContext()
        spring.register(TrackerBeans::class.java, TemplateBeans::class.java, jetbrains.charisma.keyword.SearchBeans::class.java)
        // the resources are beans whether or not they are marked as components; the image tool brings its own beans,
        // the history its event categories and the reports their services
        ClassPathBeanDefinitionScanner(spring).apply { addIncludeFilter(AssignableTypeFilter(Resource::class.java)) }.scan("jetbrains.youtrack.rest", "jetbrains.youtrack.imageTool", "jetbrains.youtrack.event", "jetbrains.youtrack.reports")
        // the boards' beans and their resources of the /api
        ClassPathBeanDefinitionScanner(spring).apply { addIncludeFilter(AnnotationTypeFilter(Path::class.java)) }.scan("jetbrains.youtrack.agile")
        // Both scans must run before refresh, which creates the beans from the definitions
        // registered so far.
        spring.refresh()
        // Removed again, together with closing the context, when the handler stops.
        ServiceLocator.addApplicationContext(spring)
        // the parts told of each changed issue before it is saved, ahead of the parts' listeners of
        // changes (the boards put new issues in their default sprints)
        val beforeWorkflow = spring.getBeansOfType(BeforeWorkflowListener::class.java).values
        // Runs synchronously on the store's events, both for new issues and for changes, and hands
        // each listener the raw entity.
        store.eventsMultiplexer.addListener(XdIssue, object : XdEntityListener<XdIssue> {
            override fun addedSyncBeforeConstraints(added: XdIssue) = beforeWorkflow.forEach { it.onBeforeWorkflowExecuted(added.entity) }
            override fun updatedSyncBeforeConstraints(old: XdIssue, current: XdIssue) = beforeWorkflow.forEach { it.onBeforeWorkflowExecuted(current.entity) }
        })
        // All listeners start inside one transaction, after Spring is refreshed and the issue
        // listener is in place.
        store.transactional { spring.getBeansOfType(AppLifecycleListener::class.java).values.forEach { it.start() } }

        // Sessions are on so that PrincipalHook can read the user of the web session.
        val context = ServletContextHandler(ServletContextHandler.SESSIONS)
        context.addServlet(ServletHolder(RestServlet(spring, { TrackerStore.store }, PrincipalHook)), "/rest/*")
        context.addServlet(ServletHolder(ApiServlet(spring, { TrackerStore.store }, PrincipalHook, listOf("jetbrains.youtrack.agile"))), "/api/*")
        context.addServlet(ServletHolder(FileServlet()), "/_persistent/*")
        context.addServlet(ServletHolder(TemplateServlet({ TrackerStore.store }, PrincipalHook, AttachmentDialogs.actions)), "/_template/*")
        // Stops in reverse order: the listeners first, while the store is still open, then Spring,
        // and the store last, because the beans and listeners use it.
        context.addLifeCycleListener(object : AbstractLifeCycle.AbstractLifeCycleListener() {
            override fun lifeCycleStopped(event: LifeCycle) {
                store.transactional { spring.getBeansOfType(AppLifecycleListener::class.java).values.forEach { it.stop() } }
                ServiceLocator.removeApplicationContext(spring)
                spring.close()
                store.persistentStore.close()
            }
        })
        return context
    }

    /** Finds who sends a request: the user of its web session, else the user of its basic credentials. */
    object PrincipalHook : RestServlet.RequestHook {
        override fun before(request: HttpServletRequest) {
            // The session user is kept as "<type id>-<local id>", e.g. "3-17" gives
            // PersistentEntityId(3, 17); any other shape gives null.
            val sessionUser = request.getSession(false)?.getAttribute(SecurityNavigator.SESSION_USER) as String?
            val id = sessionUser?.split('-')?.takeIf { it.size == 2 }?.let { PersistentEntityId(it[0].toInt(), it[1].toLong()) }
            // The principal is set on every request, and is null when the session has no user.
            principalManager.setPrincipal(id)
            val header = request.getHeader("Authorization")
            // Basic credentials are read only when the session gave no user.
            if (id == null && header != null && header.startsWith("Basic ", ignoreCase = true)) {
                // Six characters is the length of "Basic ".
                val credentials = String(Base64.getDecoder().decode(header.substring(6).trim()), Charsets.UTF_8)
                // Splits at the first colon, so "root:a:b" gives login "root" and password "a:b";
                // without a colon the password is empty.
                val user = authenticationManager.authorize(LoginContext(credentials.substringBefore(':'), credentials.substringAfter(':', "")))
                principalManager.setPrincipal(user?.id)
            }
        }

        /**
         * Clears the principal and the temporary server principal after each request.
         */
        override fun after() {
            principalManager.setPrincipal(null)
            principalManager.unsetTemporaryServerPrincipal()
        }
    }

    /** Sends the content of an attachment that the user may read: /_persistent/<id>?file=<id>. */
    class FileServlet : HttpServlet() {
        override fun doGet(request: HttpServletRequest, response: HttpServletResponse) {
            // The "file" parameter wins; otherwise the path after /_persistent/ is used, stripped
            // of slashes.
            val id = request.getParameter("file") ?: request.pathInfo?.trim('/')
            // The hook runs inside the transaction, so the read check below sees this request's
            // user; the finally clears it even if sending fails.
            TrackerStore.store.transactional { session ->
                PrincipalHook.before(request)
                try {
                    val parts = id?.split('-')
                    // Ids not of the form "<int>-<long>", and lookups that throw, count as not
                    // found.
                    val entity = if (parts?.size == 2) try {
                        session.getEntity(PersistentEntityId(parts[0].toInt(), parts[1].toLong())).takeUnless { it.isRemoved }
                    } catch (e: RuntimeException) {
                        null
                    } else null
                    val attachment = entity?.takeIf { it.type == XdIssueAttachment.entityType }?.toXd<XdIssueAttachment>()
                    // Attachments the user may not read get the same 404 as missing ones.
                    if (attachment == null || !attachment.isAccessible(Operation.READ)) {
                        response.sendError(HttpServletResponse.SC_NOT_FOUND)
                    } else {
                        response.contentType = attachment.mimeType ?: "application/octet-stream"
                        val disposition = if (request.getParameter("download") == "true") "attachment" else "inline"
                        // Quotes are dropped from the name so that it cannot end the quoted
                        // filename early.
                        response.setHeader("Content-Disposition", "$disposition; filename=\"${attachment.name.replace("\"", "")}\"")
                        // Without stored content, only the headers are sent.
                        attachment.entity.getBlob(XdIssueAttachment.CONTENT)?.use { it.copyTo(response.outputStream) }
                    }
                } finally {
                    PrincipalHook.after()
                }
            }
        }
    }
}
