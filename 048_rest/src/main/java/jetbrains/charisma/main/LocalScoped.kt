package jetbrains.charisma.main

/** Marks a bean of the tracker's own application context (one per tracker, not shared with the hub). */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class LocalScoped
