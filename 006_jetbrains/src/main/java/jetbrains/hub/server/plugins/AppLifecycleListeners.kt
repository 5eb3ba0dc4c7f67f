package jetbrains.hub.server.plugins

import org.springframework.context.Lifecycle

/** The parts plugged into the hub that start once the hub application is initialized. */
class AppLifecycleListeners(private val listeners: List<Lifecycle>) {
    /**
     * Started in list order. One that throws stops the rest from starting.
     */
    fun start() = listeners.forEach { it.start() }
}
