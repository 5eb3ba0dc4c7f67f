/*
 * Serialization cancellation hook whose defaults never ask to cancel and do nothing.
 */
package jetbrains.gap.resource.pojo

interface GAPSerializationCancellationPolicy {
    fun needToCancel(): Boolean = false

    fun cancel() {}
}
