package jetbrains.youtrack.api.rest

/** A REST entity or resource that is part of the tracker's public API. */
@Retention(AnnotationRetention.RUNTIME)
annotation class RestPublic
