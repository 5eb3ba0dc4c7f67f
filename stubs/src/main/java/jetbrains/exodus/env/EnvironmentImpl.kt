// Stand-in for the entity store library's EnvironmentImpl: an open database directory. It hands the stores
// that live in it their data files ("<store name>.xd") and runs tasks deferred until transactions end.
package jetbrains.exodus.env

import jetbrains.exodus.ExodusException
import jetbrains.exodus.entitystore.StoreState
import java.io.File
import java.util.concurrent.ConcurrentHashMap

open class EnvironmentImpl(val directory: File, override val environmentConfig: EnvironmentConfig) : Environment {
    @Volatile private var open = true
    private val gcSuspended = java.util.concurrent.atomic.AtomicInteger()
    internal val transactionDepth = ThreadLocal.withInitial { 0 }
    private val deferredTasks = ThreadLocal.withInitial { ArrayList<Runnable>() }
    private val states = ArrayList<StoreState>()

    init {
        if (!directory.isDirectory && (environmentConfig.envIsReadonly || !directory.mkdirs()))
            throw ExodusException("Can't open database directory ${directory.path}")
    }

    override val location: String get() = directory.path
    override fun isOpen() = open

    /** The shared data of the store [name]: stores of one directory opened twice in this program see the same data. */
    fun openStoreState(name: String): StoreState {
        if (!open) throw ExodusException("Environment ${directory.path} is closed")
        val file = File(directory, "$name.xd").canonicalFile
        return synchronized(sharedStates) {
            sharedStates.getOrPut(file.path) { StoreState(file, environmentConfig.envIsReadonly) }.also {
                it.refCount++
                states.add(it)
            }
        }
    }

    fun storeStates(): List<StoreState> = ArrayList(states)

    override fun close() {
        if (!open) return
        open = false
        synchronized(sharedStates) { states.toList().forEach { releaseStoreState(it) } }
    }

    fun releaseStoreState(state: StoreState) = synchronized(sharedStates) {
        if (states.remove(state) && --state.refCount == 0) {
            state.close()
            sharedStates.remove(state.file.path)
        }
    }

    fun beginTransaction() = transactionDepth.set(transactionDepth.get() + 1)

    fun endTransaction() {
        val depth = transactionDepth.get() - 1
        transactionDepth.set(depth)
        if (depth == 0) {
            val tasks = ArrayList(deferredTasks.get())
            deferredTasks.get().clear()
            tasks.forEach { it.run() }
        }
    }

    override fun executeTransactionSafeTask(task: Runnable) {
        // Unlike the library, which waits for all transactions running at the call on any thread,
        // this stub waits only for the calling thread's own transactions.
        if (transactionDepth.get() > 0) deferredTasks.get().add(task) else task.run()
    }

    // The stand-in keeps no garbage collector; the count only records that callers paused it.
    override fun suspendGC() { gcSuspended.incrementAndGet() }
    override fun resumeGC() { gcSuspended.decrementAndGet() }

    companion object {
        private val sharedStates = ConcurrentHashMap<String, StoreState>()
    }
}
