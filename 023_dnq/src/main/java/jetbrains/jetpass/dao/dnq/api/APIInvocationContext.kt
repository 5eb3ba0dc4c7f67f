package jetbrains.jetpass.dao.dnq.api

import jetbrains.jetpass.api.APIVersion

/**
 * The API version the client of the current call asked for; a thread that never set it gets the
 * latest behaviour.
 */
object APIInvocationContext {
    /**
     * Kept per thread, so concurrent calls asking for different versions do not mix. A pooled
     * thread keeps the last value set on it.
     */
    private val version = ThreadLocal<APIVersion?>()

    /**
     * An unset thread reads LATEST. The setter takes no null, so this property cannot bring a
     * thread back to the unset state.
     */
    var apiVersion: APIVersion
        get() = version.get() ?: APIVersion.LATEST
        set(value) = version.set(value)
}

/**
 * True when the client asked for this version or a later one.
 */
fun isApiRequested(version: APIVersion): Boolean = APIInvocationContext.apiVersion >= version
