// Stand-in for the web framework's WebLocalScope: the Spring scope "local", whose beans live in the
// BeanContainer of the current web application; code run later on other threads takes the container along.
package webr.framework.controller

import org.springframework.beans.factory.ObjectFactory
import org.springframework.beans.factory.config.Scope
import java.util.concurrent.ConcurrentHashMap
import javax.servlet.ServletContext

class WebLocalScope : Scope {
    override fun get(name: String, objectFactory: ObjectFactory<*>): Any =
        getContainer().beans.computeIfAbsent(name) { objectFactory.getObject() }

    override fun remove(name: String): Any? = getContainer().remove(name)

    override fun registerDestructionCallback(name: String, callback: Runnable) =
        getContainer().registerDestructionCallback(name, callback)

    override fun resolveContextualObject(key: String): Any? = null

    override fun getConversationId(): String? = null

    companion object {
        /** The container of each web application. */
        @JvmField
        val CONTAINER_HOLDER = ConcurrentHashMap<ServletContext, BeanContainer>()

        private val current = ThreadLocal<BeanContainer?>()
        private val standalone = BeanContainer(null)

        /** The thread's container, else the only web application's one; null when there is none. */
        @JvmStatic
        fun getNullableContainer(): BeanContainer? = current.get() ?: CONTAINER_HOLDER.values.singleOrNull()

        /** The thread's container; outside web applications, one shared container. */
        @JvmStatic
        fun getContainer(): BeanContainer = getNullableContainer() ?: standalone

        @JvmStatic
        fun <T> runWith(container: BeanContainer, body: () -> T): T {
            val previous = current.get()
            current.set(container)
            try {
                return body()
            } finally {
                current.set(previous)
            }
        }

        /** The runnable, run with the container that is current now. */
        @JvmStatic
        fun wrapRunnable(runnable: Runnable): Runnable {
            val container = getContainer()
            return Runnable { runWith(container) { runnable.run() } }
        }
    }
}
