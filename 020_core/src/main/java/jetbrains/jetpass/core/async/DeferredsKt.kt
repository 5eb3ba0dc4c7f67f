/*
 * Suspends on each deferred in iteration order, collecting their results.
 */
package jetbrains.jetpass.core.async

import kotlinx.coroutines.experimental.Deferred

suspend fun <T> Iterable<Deferred<T>>.awaitAll(): Iterable<T> = map { it.await() }
