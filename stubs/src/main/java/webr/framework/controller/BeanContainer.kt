// Stand-in for the web framework's BeanContainer: the beans of the "local" scope of one web application
// (servlet context), with their destruction callbacks.
package webr.framework.controller

import java.util.concurrent.ConcurrentHashMap
import javax.servlet.ServletContext

class BeanContainer(val context: ServletContext?) {
    internal val beans = ConcurrentHashMap<String, Any>()
    private val destructionCallbacks = ConcurrentHashMap<String, Runnable>()

    internal fun registerDestructionCallback(name: String, callback: Runnable) {
        destructionCallbacks[name] = callback
    }

    internal fun remove(name: String): Any? {
        destructionCallbacks.remove(name)
        return beans.remove(name)
    }

    /** Runs the body with this container as the thread's current one. */
    fun <T> runWith(body: () -> T): T = WebLocalScope.runWith(this, body)

    /** Runs the destruction callbacks and forgets the beans. */
    fun destroy() {
        destructionCallbacks.values.forEach { it.run() }
        destructionCallbacks.clear()
        beans.clear()
    }
}
