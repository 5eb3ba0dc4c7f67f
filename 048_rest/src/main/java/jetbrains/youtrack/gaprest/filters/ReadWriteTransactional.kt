package jetbrains.youtrack.gaprest.filters

/**
 * A resource method that writes to the store. Every request of the API runs in one session of the store, committed
 * when it succeeds, so the method needs nothing more.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.CLASS)
annotation class ReadWriteTransactional
