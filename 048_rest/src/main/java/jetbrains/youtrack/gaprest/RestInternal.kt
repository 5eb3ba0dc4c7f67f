package jetbrains.youtrack.gaprest

/** A REST entity, property or resource used by the tracker's own pages, not part of its public API. */
@Retention(AnnotationRetention.RUNTIME)
annotation class RestInternal
