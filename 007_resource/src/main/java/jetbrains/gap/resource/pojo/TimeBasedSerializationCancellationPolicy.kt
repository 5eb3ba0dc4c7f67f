package jetbrains.gap.resource.pojo

import javax.ws.rs.ServiceUnavailableException

/**
 * Cancels a serialization that runs longer than the given number of milliseconds from the
 * policy's creation.
 */
class TimeBasedSerializationCancellationPolicy(private val timeout: Long) : GAPSerializationCancellationPolicy {
    /**
     * The clock starts when the policy is created, not when serialization begins. With a timeout
     * of 5000, a check 5001 ms after creation cancels.
     */
    private val start = System.currentTimeMillis()

    /**
     * The comparison is strictly greater: exactly timeout ms elapsed does not cancel yet.
     */
    override fun needToCancel() = System.currentTimeMillis() - start > timeout

    override fun cancel() {
        throw ServiceUnavailableException("Serialization took more than $timeout ms")
    }
}
