package jetbrains.jetpass.core.throttling

/**
 * Stops attempts for a key, e.g. logins of a user name, after repeated failures: an attempt is
 * the action given to execute, and it fails when it throws. A key whose bucket is full is refused
 * until it has leaked, unless the caller proved it is not a robot; a disabled limiter refuses
 * nothing. The black-listed addresses are for the callers, which refuse them before any attempt.
 */
class RateLimiter<K>(
    @Volatile var isEnabled: Boolean,
    val failedKeys: LeakyBucketMap<K>,
    val blackListedIPs: Set<String>
) {
    /**
     * The attempt being made.
     */
    class LimiterSession(val key: Any?)

    fun <T> execute(key: K, isCaptchaVerified: Boolean, action: LimiterSession.() -> T): T {
        /**
         * A disabled limiter neither checks nor counts.
         */
        if (!isEnabled) {
            return LimiterSession(key).action()
        }
        /**
         * A verified captcha skips the check, but its failure still counts.
         */
        if (!isCaptchaVerified && failedKeys.isFull(key)) {
            throw RateExceededException(key)
        }
        /**
         * Any Throwable thrown by the action, Errors too, counts as a failure and is rethrown.
         */
        val result = try {
            LimiterSession(key).action()
        } catch (e: Throwable) {
            // When the key does not fit, MaxSizeExceededException from add replaces the action's
            // exception.
            failedKeys.add(key)
            throw e
        }
        /**
         * One success forgets all failures of the key, not just one.
         */
        failedKeys.remove(key)
        return result
    }
}
