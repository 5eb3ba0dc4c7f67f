package jetbrains.jetpass.core.threading

import java.util.concurrent.CopyOnWriteArrayList

/**
 * A signal that its subscribers listen to; signal() runs every subscriber on the calling thread.
 */
class Signal {
    /**
     * A copy-on-write list lets subscribe run while signal() is looping; a signal reaches the
     * subscribers present when it started.
     */
    private val subscribers = CopyOnWriteArrayList<() -> Unit>()

    fun subscribe(subscriber: () -> Unit) {
        subscribers.add(subscriber)
    }

    fun signal() = subscribers.forEach { it() }
}
