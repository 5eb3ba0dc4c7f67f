// Stand-in for the coroutines library's Deferred: a value that a coroutine computes later.
package kotlinx.coroutines.experimental

/**
 * Declares only await; the library's Deferred also extends Job.
 */
interface Deferred<out T> {
    suspend fun await(): T
}
