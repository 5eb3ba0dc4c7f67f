package jetbrains.jetpass.core.throttling

/**
 * A key failed too many times in a row and must wait.
 */
class RateExceededException(val key: Any?) : RuntimeException("Too many failures for [$key]")

/**
 * Too many keys failed at once to track another one.
 */
class MaxSizeExceededException(val maxSize: Int) : RuntimeException("More than $maxSize keys failed at once")
