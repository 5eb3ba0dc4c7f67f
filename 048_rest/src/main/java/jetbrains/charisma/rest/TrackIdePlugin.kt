package jetbrains.charisma.rest

/** Marks a resource that the IDE plug-ins call; such resources keep their answers stable. */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class TrackIdePlugin

/** Marks a resource whose refusals for a missing login redirect a browser to the login page. */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class RedirectUnauthorized
