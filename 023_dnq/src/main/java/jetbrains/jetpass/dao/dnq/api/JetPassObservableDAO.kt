package jetbrains.jetpass.dao.dnq.api

import java.util.concurrent.ConcurrentHashMap
import jetbrains.jetpass.api.IdItem
import jetbrains.jetpass.dao.api.Listener
import kotlinx.dnq.XdEntity

/**
 * A DAO whose listeners are told about its items. The listeners are kept per DAO class, so every
 * instance of a DAO shares them.
 */
interface JetPassObservableDAO<I : IdItem, XD : XdEntity> {

    /**
     * The set is keyed by the runtime class, so every instance of one DAO class shares a set and
     * each subclass gets its own. The cast is unchecked because the map holds sets of any item
     * type.
     */
    val listeners: MutableSet<Listener<I>>
        @Suppress("UNCHECKED_CAST")
        get() = LISTENERS.getOrPut(javaClass) { ConcurrentHashMap.newKeySet() } as MutableSet<Listener<I>>

    fun addListener(listener: Listener<I>) {
        listeners += listener
    }

    fun removeListener(listener: Listener<I>) {
        listeners -= listener
    }

    companion object {
        private val LISTENERS = ConcurrentHashMap<Class<*>, MutableSet<Listener<*>>>()
    }
}
