/*
 * Closes several resources as one, plus small cast and conditional-chaining helpers.
 */
package jetbrains.jetpass.core.lang

import java.io.Closeable

fun compose(vararg resources: Closeable, safe: Boolean = false) =
    object : Closeable {
        override fun close() {
            // Closes in array order. Unless safe is set, the first failure propagates and the
            // later resources stay open; with safe set, every failure is swallowed.
            resources.forEach {
                try {
                    it.close()
                } catch (ex: Exception) {
                    if (!safe) {
                        throw ex
                    }
                }
            }
        }
    }

inline fun <T> Any?.asInstanceOf(): T = this as T

inline fun <T> T.chainIf(condition: Boolean, body: T.() -> T): T = if (condition) body() else this

inline fun <T, R> T.chainIfNotNull(value: R?, body: T.(value: R) -> T): T = if (value != null) body(value) else this
