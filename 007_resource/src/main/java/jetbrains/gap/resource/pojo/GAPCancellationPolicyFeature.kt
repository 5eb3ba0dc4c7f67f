/*
 * Holds the per-thread serialization cancellation policy and the default timeout, which is read
 * once from a system property that falls back to 10000.
 */
package jetbrains.gap.resource.pojo

const val SERIALIZATION_TIMEOUT_PROPERTY_NAME = "jetbrains.gap.serialization.timeout"

val SERIALIZATION_TIMEOUT: Long by lazy { System.getProperty(SERIALIZATION_TIMEOUT_PROPERTY_NAME, "10000").toLong() }

internal val policy = ThreadLocal<GAPSerializationCancellationPolicy>()

private val disabledCancellationPolicy = object : GAPSerializationCancellationPolicy {}

/**
 * Never yields null: a thread with no policy set gets an object that relies only on the interface
 * defaults.
 */
val cancellationPolicy: GAPSerializationCancellationPolicy?
    get() = policy.get() ?: disabledCancellationPolicy
