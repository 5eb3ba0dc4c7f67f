package jetbrains.youtrack.api.application

/** A bean told when the tracker starts (its store open) and stops. */
interface AppLifecycleListener {
    /**
     * The store is already open when this runs.
     */
    fun start()

    fun stop()
}
