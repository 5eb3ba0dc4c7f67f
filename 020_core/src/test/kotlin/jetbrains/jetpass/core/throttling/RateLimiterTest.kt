/*
 * Drives RateLimiter over a small LeakyBucketMap whose clock is the test's now field, so leaking
 * happens only when a test moves now.
 */
package jetbrains.jetpass.core.throttling

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class RateLimiterTest {
    private var now = 0L
    /**
     * Three failures fill a bucket, one leaks per minute, and at most two keys are tracked.
     */
    private val buckets = LeakyBucketMap<String>(bucketSize = 3, cooldownDelay = 60_000, maxSize = 2) { now }
    private val limiter = RateLimiter(true, buckets, emptySet())

    private fun wrongPassword(login: String) {
        assertThrows<IllegalStateException> { limiter.execute(login, false) { throw IllegalStateException("wrong password") } }
    }

    @Test
    fun `repeated failures lock the key until a failure has leaked`() {
        repeat(3) { wrongPassword("alice") }
        assertThrows<RateExceededException> { limiter.execute("alice", false) { "ok" } }
        // another key and a verified captcha are not held back
        assertEquals("ok", limiter.execute("bob", false) { "ok" })
        // A verified captcha bypasses the full bucket, and its success removes alice's failures,
        // so three more are needed to fill it again.
        assertEquals("ok", limiter.execute("alice", true) { "ok" })
        repeat(3) { wrongPassword("alice") }
        // One cooldown leaks one failure: level 3 drops to 2, below the size of 3.
        now += 60_000
        assertEquals("ok", limiter.execute("alice", false) { "ok" })
        // a success forgets the failures
        wrongPassword("alice")
        wrongPassword("alice")
        assertEquals("ok", limiter.execute("alice", false) { "ok" })
        wrongPassword("alice")
        wrongPassword("alice")
        assertEquals("ok", limiter.execute("alice", false) { "ok" })
    }

    @Test
    fun `too many failing keys at once are refused, and a disabled limiter lets everything through`() {
        wrongPassword("a")
        wrongPassword("b")
        // a and b each hold one failure and none has leaked, so the new key c finds two keys
        // tracked and add throws MaxSizeExceededException in place of the action's exception.
        assertThrows<MaxSizeExceededException> { limiter.execute("c", false) { throw IllegalStateException() } }
        limiter.isEnabled = false
        repeat(5) { wrongPassword("a") }
        assertEquals("ok", limiter.execute("a", false) { "ok" })
    }
}
