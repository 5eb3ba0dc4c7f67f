package jetbrains.jetpass.core.threading

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * A property whose value is kept per thread; it reads as the default until it is set on the thread,
 * and the remove signal drops the calling thread's value.
 */
class ThreadLocalProperty<T>(val name: String, removeSignal: Signal, private val defaultValue: T?) :
    ReadWriteProperty<Any?, T> {
    private val value = ThreadLocal<T>()

    init {
        // signal() runs this on the thread that calls it, so only that thread's value is dropped;
        // other threads keep theirs.
        removeSignal.subscribe { value.remove() }
    }

    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: Any?, property: KProperty<*>): T = value.get() ?: defaultValue as T

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) = this.value.set(value)
}
